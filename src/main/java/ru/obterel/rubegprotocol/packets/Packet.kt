package ru.obterel.rubegprotocol.packets

/**
 * Protocol packet class. Contains two basic fields - headers and data.
 *
 * @param headers Headers component of packet
 * @param data Data component of packet
 */
class Packet(
    val headers: Headers,
    val data: ByteArray? = null,
) {
    /**
     * Packet encoding to ByteArray
     *
     * @return Encoded packet as ByteArray
     */
    fun encode(): ByteArray {
        return Coder().encode(headers, data)
    }

    override fun toString(): String {
        return "{ content type: ${headers.contentType}, " +
                "message number: ${headers.messageNumber}, " +
                "packet number: ${headers.packetNumber}, " +
                "packets count: ${headers.packetsCount} }"
    }

    /**
     * Function checks packet is acknowledgement packet, and is acknowledgement for specified packet
     * @param packet the packet is suspected of being acknowledged
     *
     * @returns [Boolean] value
     */
    fun isAcknowledgementOf(packet: Packet): Boolean {
        // Only message number, packet count and packet number are compared. Size, shift and token
        // may differ.
        return headers.contentType == ContentType.ACKNOWLEDGEMENT &&
                headers.messageNumber == packet.headers.messageNumber &&
                headers.packetsCount == packet.headers.packetsCount &&
                headers.packetNumber == packet.headers.packetNumber
    }

    companion object {

        /**
         * Static decode function.
         * @param encoded Encoded [ByteArray] to be decoded.
         * @return [Packet] instance, or null if decoding failed
         */
        fun decode(encoded: ByteArray): Packet? {
            // A failed decode yields null instead of throwing, so callers must handle null.
            val (headers: Headers, data: ByteArray) = Coder().decode(encoded) ?: return null
            return Packet(headers, data)
        }

        fun createAcknowledgement(packet: Packet): Packet {
            // Every header field is copied except content type, so this packet passes
            // isAcknowledgementOf against the original.
            val headers = Headers(ContentType.ACKNOWLEDGEMENT) {
                messageNumber = packet.headers.messageNumber
                messageSize = packet.headers.messageSize
                packetsCount = packet.headers.packetsCount
                packetNumber = packet.headers.packetNumber
                packetSize = packet.headers.packetSize
                shift = packet.headers.shift
                firstSize = packet.headers.firstSize
                secondSize = packet.headers.secondSize
                token = packet.headers.token
            }
            // Acknowledgements carry no data, so data stays null.
            return Packet(headers)
        }
    }
}
