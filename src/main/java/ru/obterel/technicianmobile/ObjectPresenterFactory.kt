/*
 * Builds an ObjectPresenter for one facility from the caller's view, facility and credentials. It
 * adds an untagged RubegProtocol instance from Kodein, and an ObjectsRepository that the untagged
 * Credentials-argument factory produces.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TT
import org.kodein.di.bindings.BindingKodein

import ru.obterel.technicianmobile.facility.ObjectContract
import ru.obterel.technicianmobile.facility.ObjectPresenter
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility

internal object ObjectPresenterFactory : (BindingKodein<*>, ObjectContract.View, Facility, Credentials) -> ObjectPresenter {
    override fun invoke(
        factory: BindingKodein<*>,
        view: ObjectContract.View,
        facility: Facility,
        credentials: Credentials
    ) = ObjectPresenter(
        view, facility,
        factory.dkodein.Instance(TT(ObjectPresenterProtocolRef()), null), credentials,
        factory.dkodein.Factory(
            TT(ObjectPresenterCredentialsRef()),
            TT(ObjectPresenterRepositoryRef()),
            null
        ).invoke(credentials)
    )
}
