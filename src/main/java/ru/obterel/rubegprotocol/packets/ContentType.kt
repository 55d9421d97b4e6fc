/*
 * Pairs each packet content type with its signed byte code.
 */
package ru.obterel.rubegprotocol.packets

enum class ContentType(val code: Byte) {
    STRING(0),
    BINARY(1),
    ERROR(-3),
    SYNC(-2),
    ACKNOWLEDGEMENT(-1)
}
