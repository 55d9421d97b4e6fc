/*
 * Carries the RubegProtocol type for the object presenter's untagged Kodein instance lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.rubegprotocol.RubegProtocol

class ObjectPresenterProtocolRef : TypeReference<RubegProtocol>()
