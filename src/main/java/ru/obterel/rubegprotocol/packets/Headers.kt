/*
 * Carries the header fields of one packet. The lambda form fills a fresh HeadersBuilder and hands
 * it to a private constructor, which copies each builder field into the primary one, so the
 * headers keep the values the builder held at that moment.
 */
package ru.obterel.rubegprotocol.packets

/**
 * Immutable packet headers. Built directly, through [HeadersBuilder], or with a builder lambda:
 * `Headers(ContentType.SYNC) { token = ... }`.
 */
class Headers(
    val contentType: ContentType,
    val messageNumber: Long,
    val messageSize: Int,
    val packetsCount: Int,
    val packetNumber: Int,
    val packetSize: Int,
    val shift: Int,
    val firstSize: Int,
    val secondSize: Int,
    val token: String?,
) {
    /**
     * apply runs init and then returns the builder itself, so it can be passed straight to the
     * private constructor.
     */
    constructor(contentType: ContentType, init: HeadersBuilder.() -> Unit) : this(
        HeadersBuilder().apply(init), contentType
    )

    /**
     * contentType comes from the caller; every other field is read from the builder.
     */
    private constructor(builder: HeadersBuilder, contentType: ContentType) : this(
        contentType,
        builder.messageNumber,
        builder.messageSize,
        builder.packetsCount,
        builder.packetNumber,
        builder.packetSize,
        builder.shift,
        builder.firstSize,
        builder.secondSize,
        builder.token,
    )
}
