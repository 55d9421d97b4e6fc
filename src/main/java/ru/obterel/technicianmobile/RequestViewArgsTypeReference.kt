/*
 * Kodein type token for Multi3 of request view, Request and Credentials, keeping all three type
 * arguments in the a1, a2, a3 order that the three-argument bindings unpack.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi3
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.request.RequestContract

class RequestViewArgsTypeReference : TypeReference<Multi3<RequestContract.View, Request, Credentials>>()
