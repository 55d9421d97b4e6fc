/*
 * Creates a SchedulePresenter for a view and a set of credentials. The schedule and objects
 * repositories are produced by Credentials-keyed factories called with those credentials.
 * Preferences is resolved as an untagged instance.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.schedule.ScheduleContract
import ru.obterel.technicianmobile.schedule.SchedulePresenter

internal object SchedulePresenterFactory :
    (BindingKodein<*>, ScheduleContract.View, Credentials) -> SchedulePresenter {
    /**
     * The order view, schedule repository, objects repository, preferences must follow the
     * SchedulePresenter constructor.
     */
    override fun invoke(
        bindingKodein: BindingKodein<*>,
        view: ScheduleContract.View,
        credentials: Credentials
    ) = SchedulePresenter(
        view,
        bindingKodein.dkodein.Factory(
            TT(SchedulePresenterScheduleRepositoryKeyType()),
            TT(SchedulePresenterScheduleRepositoryType()),
            null
        ).invoke(credentials),
        bindingKodein.dkodein.Factory(
            TT(SchedulePresenterObjectsRepositoryKeyType()),
            TT(SchedulePresenterObjectsRepositoryType()),
            null
        ).invoke(credentials),
        bindingKodein.dkodein.Instance(TT(SchedulePresenterPreferencesType()), null)
    )
}
