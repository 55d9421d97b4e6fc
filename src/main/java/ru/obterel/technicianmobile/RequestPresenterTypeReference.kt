/*
 * Kodein type token for the RequestContract.Presenter interface, kept past erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.request.RequestContract

class RequestPresenterTypeReference : TypeReference<RequestContract.Presenter>()
