/*
 * Kodein type token for the RequestsContract.Presenter interface, kept past erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.requests.RequestsContract

class RequestsPresenterTypeReference : TypeReference<RequestsContract.Presenter>()
