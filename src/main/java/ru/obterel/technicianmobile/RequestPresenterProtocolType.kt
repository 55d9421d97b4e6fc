/*
 * Captures RubegProtocol as a Kodein type reference for instance lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.rubegprotocol.RubegProtocol

class RequestPresenterProtocolType : TypeReference<RubegProtocol>()
