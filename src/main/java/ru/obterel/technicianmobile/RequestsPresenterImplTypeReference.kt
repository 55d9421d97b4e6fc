/*
 * Kodein type token for the concrete RequestsPresenter class, not its contract.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.requests.RequestsPresenter

class RequestsPresenterImplTypeReference : TypeReference<RequestsPresenter>()
