/*
 * Reassembles one incoming message from STRING or BINARY packets, ignoring other content types.
 * The first accepted packet fixes the packet count and the buffer size from its headers. Each
 * valid packet is written at its shift offset and marks its 1-based number as received. done
 * becomes true once every number is marked, and only then does data expose the buffer's array.
 * Each accepted packet pushes the failure deadline messageDropInterval milliseconds ahead.
 */
package ru.obterel.rubegprotocol

import java.nio.ByteBuffer

import ru.obterel.rubegprotocol.packets.ContentType
import ru.obterel.rubegprotocol.packets.Packet

class IncomingTransmission {
    private var packets: BooleanArray? = null
    private var deadline = System.currentTimeMillis()
    private var _data: ByteBuffer? = null

    val done: Boolean
        get() {
            val packets = packets ?: return false
            packets.forEach { value ->
                if (!value) return false
            }
            return true
        }

    val failed: Boolean
        get() = deadline < System.currentTimeMillis()

    val data: ByteArray?
        get() {
            if (done) return _data?.array()
            return null
        }

    fun addPacket(packet: Packet) {
        if (packet.headers.contentType !in arrayOf(ContentType.STRING, ContentType.BINARY)) {
            return
        }
        if (packets == null || _data == null) {
            // A message can't be larger than its packets can carry: with 2 packets, at most 2 ×
            // 962 = 1924 bytes are allowed.
            if (packet.headers.packetsCount <= 0 || packet.headers.messageSize < 0) return
            if (packet.headers.messageSize.toLong() >
                packet.headers.packetsCount.toLong() * ProtocolConstants.packetSize
            ) return
        }
        if (packets == null) {
            packets = BooleanArray(packet.headers.packetsCount)
        }
        if (_data == null) {
            _data = ByteBuffer.allocate(packet.headers.messageSize)
        }
        // Packet numbers are 1-based
        if (packet.headers.packetNumber < 1 || packet.headers.packetNumber > packets!!.size) return
        if (packet.data == null) return
        if (packet.headers.shift < 0) return
        // Long arithmetic keeps shift plus length from overflowing Int before it is compared with
        // capacity.
        if (packet.headers.shift.toLong() + packet.data!!.size > _data!!.capacity()) return
        _data!!.position(packet.headers.shift)
        _data!!.put(packet.data!!)
        // A duplicate packet rewrites the same bytes and leaves its flag true.
        packets!![packet.headers.packetNumber - 1] = true
        deadline = System.currentTimeMillis() + ProtocolConstants.messageDropInterval
    }
}
