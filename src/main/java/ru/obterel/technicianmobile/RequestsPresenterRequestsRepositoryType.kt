/*
 * Captures RequestsRepository as the result type of a factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.requests.RequestsRepository

class RequestsPresenterRequestsRepositoryType : TypeReference<RequestsRepository>()
