/*
 * Assembles a MainPresenter from the caller's view, credentials, resources and version, plus three
 * container lookups. Two are untagged instances, Preferences and TechnicianDatabase. The third is
 * a UserRepository made by the untagged factory that takes Credentials.
 */
package ru.obterel.technicianmobile

import android.content.res.Resources

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.main.MainContract
import ru.obterel.technicianmobile.main.MainPresenter
import ru.obterel.technicianmobile.models.Credentials

internal object MainPresenterFactory : (BindingKodein<*>, MainContract.View, Credentials, Resources, String) -> MainPresenter {
    override fun invoke(
        factory: BindingKodein<*>,
        view: MainContract.View,
        credentials: Credentials,
        resources: Resources,
        version: String
    ) = MainPresenter(
        view,
        factory.dkodein.Instance(TT(MainPreferencesRef()), null),
        factory.dkodein.Instance(TT(MainDatabaseRef()), null),
        factory.dkodein.Factory(
            TT(MainCredentialsRef()),
            TT(MainUserRepositoryRef()),
            null
        ).invoke(credentials),
        resources,
        version
    )
}
