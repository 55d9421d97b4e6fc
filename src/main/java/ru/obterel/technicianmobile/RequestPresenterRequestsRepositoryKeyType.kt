/*
 * Captures Credentials as the argument type of the requests-repository factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class RequestPresenterRequestsRepositoryKeyType : TypeReference<Credentials>()
