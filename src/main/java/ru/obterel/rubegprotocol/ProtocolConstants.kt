/*
 * Shared protocol limits; messageDropInterval is in milliseconds, and packetSize caps the bytes
 * per packet when an incoming message is sized.
 */
package ru.obterel.rubegprotocol

object ProtocolConstants {
    const val retransmitInterval = 2000
    const val congestionWindowSize = 64
    const val messageDropInterval = 15 * 1000
    const val connectionDropInterval = 15 * 1000
    const val packetSize = 962
    const val maxAttemptsCount = 4
    const val sleepInterval = 100L
    const val syncInterval = 3 * 1000
}
