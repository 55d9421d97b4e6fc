/*
 * Builds a SplashScreenPresenter for a Kodein factory binding from the caller's view and version
 * and the untagged Preferences instance. Its constructor takes version before preferences, unlike
 * the login presenter's.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.splashscreen.SplashScreenContract
import ru.obterel.technicianmobile.splashscreen.SplashScreenPresenter

internal object SplashScreenPresenterFactory : (BindingKodein<*>, SplashScreenContract.View, String) -> SplashScreenPresenter {
    override fun invoke(
        factory: BindingKodein<*>,
        view: SplashScreenContract.View,
        version: String
    ) = SplashScreenPresenter(
        view,
        version,
        factory.dkodein.Instance(TT(SplashScreenPreferencesRef()), null)
    )
}
