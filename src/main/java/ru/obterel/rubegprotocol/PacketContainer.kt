/*
 * Pairs a packet with the host it is bound to or came from.
 */
package ru.obterel.rubegprotocol

import ru.obterel.rubegprotocol.packets.Packet

data class PacketContainer(val packet: Packet, val host: Host)
