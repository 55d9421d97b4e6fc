/*
 * Assembles a RequestPresenter from the caller's view, request and credentials plus dependencies
 * resolved from the Kodein container. The protocol is fetched as an untagged instance. Both
 * repositories come from factories keyed by Credentials, and each factory is invoked with the same
 * credentials object that the presenter receives. Argument positions must match the
 * RequestPresenter constructor order.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.request.RequestContract
import ru.obterel.technicianmobile.request.RequestPresenter

internal object RequestPresenterFactory :
    (BindingKodein<*>, RequestContract.View, Request, Credentials) -> RequestPresenter {
    /**
     * Each call asks both factories again, so whether repositories are shared between presenters
     * depends on how those factories are bound.
     */
    override fun invoke(
        bindingKodein: BindingKodein<*>,
        view: RequestContract.View,
        request: Request,
        credentials: Credentials
    ) = RequestPresenter(
        view,
        request,
        credentials,
        bindingKodein.dkodein.Instance(TT(RequestPresenterProtocolType()), null),
        bindingKodein.dkodein.Factory(
            TT(RequestPresenterRequestsRepositoryKeyType()),
            TT(RequestPresenterRequestsRepositoryType()),
            null
        ).invoke(credentials),
        bindingKodein.dkodein.Factory(
            TT(RequestPresenterObjectsRepositoryKeyType()),
            TT(RequestPresenterObjectsRepositoryType()),
            null
        ).invoke(credentials)
    )
}
