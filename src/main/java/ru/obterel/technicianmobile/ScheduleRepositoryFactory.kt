/*
 * Builds a ScheduleRepositoryImpl inside a Kodein binding. It takes the protocol and database from
 * the container and passes the caller's credentials through unchanged as the third constructor
 * argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.schedule.ScheduleRepositoryImpl

internal object ScheduleRepositoryFactory : (BindingKodein<*>, Credentials) -> ScheduleRepositoryImpl {
    /**
     * Both lookups use a null tag, so untagged bindings for these types must exist.
     */
    override fun invoke(bindingKodein: BindingKodein<*>, credentials: Credentials) =
        ScheduleRepositoryImpl(
            bindingKodein.dkodein.Instance(TT(ScheduleRepositoryProtocolType()), null),
            bindingKodein.dkodein.Instance(TT(ScheduleRepositoryDatabaseType()), null),
            credentials
        )
}
