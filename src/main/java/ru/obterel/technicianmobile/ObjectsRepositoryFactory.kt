/*
 * Builds an ObjectsRepositoryImpl inside a Kodein binding. It pulls the RubegProtocol and
 * TechnicianDatabase out of the container and passes the caller's credentials through unchanged as
 * the third constructor argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.objects.ObjectsRepositoryImpl

internal object ObjectsRepositoryFactory : (BindingKodein<*>, Credentials) -> ObjectsRepositoryImpl {
    /**
     * Both lookups use a null tag, so untagged bindings for these types must exist.
     */
    override fun invoke(bindingKodein: BindingKodein<*>, credentials: Credentials) =
        ObjectsRepositoryImpl(
            bindingKodein.dkodein.Instance(TT(ObjectsRepositoryProtocolType()), null),
            bindingKodein.dkodein.Instance(TT(ObjectsRepositoryDatabaseType()), null),
            credentials
        )
}
