/*
 * Builds a RequestsRepositoryImpl inside a Kodein binding. It takes the protocol and database from
 * the container and passes the caller's credentials through unchanged as the third constructor
 * argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.requests.RequestsRepositoryImpl

internal object RequestsRepositoryFactory : (BindingKodein<*>, Credentials) -> RequestsRepositoryImpl {
    /**
     * Both lookups use a null tag, so untagged bindings for these types must exist.
     */
    override fun invoke(bindingKodein: BindingKodein<*>, credentials: Credentials) =
        RequestsRepositoryImpl(
            bindingKodein.dkodein.Instance(TT(RequestsRepositoryProtocolType()), null),
            bindingKodein.dkodein.Instance(TT(RequestsRepositoryDatabaseType()), null),
            credentials
        )
}
