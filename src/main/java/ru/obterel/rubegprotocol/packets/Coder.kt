package ru.obterel.rubegprotocol.packets

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * Wire format of a packet, big-endian:
 * content type (1 byte), message number (8), message size, packets count, packet number,
 * packet size, shift, first size, second size (4 each), token length (2, -1 for null),
 * token (UTF-8), data length (4), data.
 */
class Coder {
    fun encode(headers: Headers, data: ByteArray?): ByteArray {
        val token = headers.token?.toByteArray(Charsets.UTF_8)
        val payload = data ?: ByteArray(0)
        val buffer = ByteBuffer.allocate(FIXED_SIZE + (token?.size ?: 0) + payload.size)
        buffer.put(headers.contentType.code)
        buffer.putLong(headers.messageNumber)
        buffer.putInt(headers.messageSize)
        buffer.putInt(headers.packetsCount)
        buffer.putInt(headers.packetNumber)
        buffer.putInt(headers.packetSize)
        buffer.putInt(headers.shift)
        buffer.putInt(headers.firstSize)
        buffer.putInt(headers.secondSize)
        buffer.putShort((token?.size ?: -1).toShort())
        token?.let { buffer.put(it) }
        buffer.putInt(payload.size)
        buffer.put(payload)
        return buffer.array()
    }

    /**
     * Reads one packet from the start of [bytes]; bytes after its data are ignored.
     * @return headers and data, or null when [bytes] hold no valid packet
     */
    fun decode(bytes: ByteArray): Pair<Headers, ByteArray>? {
        try {
            val buffer = ByteBuffer.wrap(bytes)
            val code = buffer.get()
            val contentType = ContentType.values().firstOrNull { it.code == code } ?: return null
            val messageNumber = buffer.getLong()
            val ints = IntArray(7) { buffer.getInt() }
            val tokenSize = buffer.getShort().toInt()
            if (tokenSize < -1) return null
            val token = if (tokenSize == -1) null else {
                ByteArray(tokenSize).also { buffer.get(it) }.toString(Charsets.UTF_8)
            }
            val dataSize = buffer.getInt()
            if (dataSize < 0 || dataSize > buffer.remaining()) return null
            val data = ByteArray(dataSize).also { buffer.get(it) }
            if (ints.any { it < 0 } || messageNumber < 0) return null
            val headers = Headers(
                contentType, messageNumber,
                ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], ints[6], token
            )
            return when (contentType) {
                ContentType.ACKNOWLEDGEMENT, ContentType.SYNC -> Pair(headers, ByteArray(0))
                else -> Pair(headers, data)
            }
        } catch (exception: BufferUnderflowException) {
            return null
        }
    }

    companion object {
        private const val FIXED_SIZE = 1 + 8 + 7 * 4 + 2 + 4
    }
}
