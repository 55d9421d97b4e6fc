/*
 * Creates a RequestsPresenter for a view and a set of credentials. The requests and objects
 * repositories are produced by Credentials-keyed factories called with those credentials.
 * Preferences is resolved as an untagged instance.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.requests.RequestsContract
import ru.obterel.technicianmobile.requests.RequestsPresenter

internal object RequestsPresenterFactory :
    (BindingKodein<*>, RequestsContract.View, Credentials) -> RequestsPresenter {
    /**
     * The order view, requests repository, objects repository, preferences must follow the
     * RequestsPresenter constructor.
     */
    override fun invoke(
        bindingKodein: BindingKodein<*>,
        view: RequestsContract.View,
        credentials: Credentials
    ) = RequestsPresenter(
        view,
        bindingKodein.dkodein.Factory(
            TT(RequestsPresenterRequestsRepositoryKeyType()),
            TT(RequestsPresenterRequestsRepositoryType()),
            null
        ).invoke(credentials),
        bindingKodein.dkodein.Factory(
            TT(RequestsPresenterObjectsRepositoryKeyType()),
            TT(RequestsPresenterObjectsRepositoryType()),
            null
        ).invoke(credentials),
        bindingKodein.dkodein.Instance(TT(RequestsPresenterPreferencesType()), null)
    )
}
