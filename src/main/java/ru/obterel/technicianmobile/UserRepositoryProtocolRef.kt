/*
 * Carries the RubegProtocol type for the user repository's untagged Kodein lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.rubegprotocol.RubegProtocol

class UserRepositoryProtocolRef : TypeReference<RubegProtocol>()
