/*
 * Creates a TasksRepositoryImpl for a Kodein factory binding keyed by Credentials. The untagged
 * RubegProtocol and TechnicianDatabase instances come from the container, and the credentials come
 * from the factory argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.tasks.TasksRepositoryImpl

internal object TasksRepositoryFactory : (BindingKodein<*>, Credentials) -> TasksRepositoryImpl {
    override fun invoke(
        factory: BindingKodein<*>,
        credentials: Credentials
    ) = TasksRepositoryImpl(
        factory.dkodein.Instance(TT(TasksRepositoryProtocolRef()), null),
        factory.dkodein.Instance(TT(TasksRepositoryDatabaseRef()), null),
        credentials
    )
}
