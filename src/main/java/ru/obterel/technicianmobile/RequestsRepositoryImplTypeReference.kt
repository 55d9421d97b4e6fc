/*
 * Module-internal Kodein type token for the concrete RequestsRepositoryImpl class.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.requests.RequestsRepositoryImpl

internal class RequestsRepositoryImplTypeReference : TypeReference<RequestsRepositoryImpl>()
