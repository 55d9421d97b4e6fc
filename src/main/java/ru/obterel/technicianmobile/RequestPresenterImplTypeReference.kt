/*
 * Kodein type token for the concrete RequestPresenter class, not its contract.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.request.RequestPresenter

class RequestPresenterImplTypeReference : TypeReference<RequestPresenter>()
