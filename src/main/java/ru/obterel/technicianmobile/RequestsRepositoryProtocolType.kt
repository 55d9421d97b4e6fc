/*
 * Captures RubegProtocol as a Kodein type reference for container lookups.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.rubegprotocol.RubegProtocol

class RequestsRepositoryProtocolType : TypeReference<RubegProtocol>()
