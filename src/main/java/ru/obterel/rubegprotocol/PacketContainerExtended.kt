/*
 * Adds a mutable attempt count and last attempt time to a packet and host.
 */
package ru.obterel.rubegprotocol

import ru.obterel.rubegprotocol.packets.Packet

data class PacketContainerExtended(
    val packet: Packet,
    val host: Host,
    var attemptsCount: Int,
    var lastAttemptTime: Long
)
