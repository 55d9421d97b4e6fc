/*
 * Creates a UserRepositoryImpl for a Kodein factory binding keyed by Credentials. The untagged
 * RubegProtocol and TechnicianDatabase instances come from the container, and the credentials come
 * from the factory argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.user.UserRepositoryImpl

internal object UserRepositoryFactory : (BindingKodein<*>, Credentials) -> UserRepositoryImpl {
    override fun invoke(
        factory: BindingKodein<*>,
        credentials: Credentials
    ) = UserRepositoryImpl(
        factory.dkodein.Instance(TT(UserRepositoryProtocolRef()), null),
        factory.dkodein.Instance(TT(UserRepositoryDatabaseRef()), null),
        credentials
    )
}
