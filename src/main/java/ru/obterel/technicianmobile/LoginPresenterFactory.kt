/*
 * Builds a LoginPresenter for a Kodein factory binding. The view and version come from the caller,
 * and the Preferences instance bound with no tag comes from the container.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.login.LoginContract
import ru.obterel.technicianmobile.login.LoginPresenter

internal object LoginPresenterFactory : (BindingKodein<*>, LoginContract.View, String) -> LoginPresenter {
    override fun invoke(
        factory: BindingKodein<*>,
        view: LoginContract.View,
        version: String
    ) = LoginPresenter(
        view,
        factory.dkodein.Instance(TT(LoginPreferencesRef()), null),
        version
    )
}
