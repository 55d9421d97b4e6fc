/*
 * Builds a TasksPresenter from a view and credentials by resolving its other dependencies from the
 * container at call time. Two factories keyed by Credentials are each called with the given
 * credentials, so the presenter gets a TasksRepository and an ObjectsRepository made for those
 * credentials. Preferences is fetched as an untagged instance.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.tasks.TasksContract
import ru.obterel.technicianmobile.tasks.TasksPresenter
import ru.obterel.technicianmobile.utils.Preferences

object TasksPresenterCreator : (BindingKodein<*>, TasksContract.View, Credentials) -> TasksPresenter {

    override fun invoke(
        factory: BindingKodein<*>,
        view: TasksContract.View,
        credentials: Credentials
    ): TasksPresenter {
        // Lookups through this direct container run immediately, during this call, not lazily.
        val di = factory.dkodein
        // Arguments are positional and must follow the constructor order: view, tasks repository,
        // objects repository, preferences.
        return TasksPresenter(
            view,
            di.Factory<Credentials, TasksRepository>(
                TT(object : TypeReference<Credentials>() {}), TT(
                    object : TypeReference<TasksRepository>() {}
                ), null
            )(credentials),
            di.Factory<Credentials, ObjectsRepository>(
                TT(object : TypeReference<Credentials>() {}), TT(
                    object : TypeReference<ObjectsRepository>() {}
                ), null
            )(credentials),
            di.Instance<Preferences>(TT(object : TypeReference<Preferences>() {}), null)
        )
    }
}
