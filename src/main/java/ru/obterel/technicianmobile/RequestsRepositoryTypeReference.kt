/*
 * Kodein type token for the RequestsRepository interface, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.requests.RequestsRepository

class RequestsRepositoryTypeReference : TypeReference<RequestsRepository>()
