/*
 * Builds an ObjectsPresenter from the caller's view and a repository. That repository comes from
 * the untagged Kodein factory whose argument and result types the two Ref tokens name, applied to
 * the given credentials.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.objects.ObjectsContract
import ru.obterel.technicianmobile.objects.ObjectsPresenter

internal object ObjectsPresenterFactory : (BindingKodein<*>, ObjectsContract.View, Credentials) -> ObjectsPresenter {
    override fun invoke(
        factory: BindingKodein<*>,
        view: ObjectsContract.View,
        credentials: Credentials
    ) = ObjectsPresenter(view, factory.dkodein.Factory(
        TT(ObjectsPresenterCredentialsRef()),
        TT(ObjectsPresenterRepositoryRef()),
        null
    ).invoke(credentials))
}
