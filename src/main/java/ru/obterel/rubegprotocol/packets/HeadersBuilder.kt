/*
 * Collects header values in mutable fields, set directly or through setters that return the same
 * builder for chaining, then passes them to Headers along with a content type in build. Fields
 * never set stay zero, and token stays null.
 */
package ru.obterel.rubegprotocol.packets

class HeadersBuilder {
    var messageNumber: Long = 0
    var messageSize: Int = 0
    var packetsCount: Int = 0
    var packetNumber: Int = 0
    var packetSize: Int = 0
    var shift : Int = 0
    var firstSize: Int = 0
    var secondSize: Int = 0
    /**
     * Nullable; a null token is passed to Headers as is.
     */
    var token: String? = null

    // Chainable setters
    fun setMessageNumber(value: Long): HeadersBuilder {
        messageNumber = value
        return this
    }

    fun setMessageSize(value: Int): HeadersBuilder {
        messageSize = value
        return this
    }

    fun setPacketsCount(value: Int): HeadersBuilder {
        packetsCount = value
        return this
    }

    fun setPacketNumber(value: Int): HeadersBuilder {
        packetNumber = value
        return this
    }

    fun setPacketSize(value: Int): HeadersBuilder {
        packetSize = value
        return this
    }

    fun setShift(value: Int): HeadersBuilder {
        shift = value
        return this
    }

    fun setFirstSize(value: Int): HeadersBuilder {
        firstSize = value
        return this
    }

    fun setSecondSize(value: Int): HeadersBuilder {
        secondSize = value
        return this
    }

    fun setToken(value: String?): HeadersBuilder {
        token = value
        return this
    }

    /**
     * The content type is given only here, so one builder can produce headers of several types.
     */
    fun build(contentType: ContentType): Headers {
        // Arguments are positional, so their order must match the Headers constructor's
        // parameters.
        return Headers(
            contentType,
            messageNumber,
            messageSize,
            packetsCount,
            packetNumber,
            packetSize,
            shift,
            firstSize,
            secondSize,
            token,
        )
    }
}
