/*
 * Callback that receives a raw binary message as a byte array.
 */
package ru.obterel.rubegprotocol.watchers

interface BinaryMessageWatcher{
    fun onBinaryMessageReceived(message : ByteArray)
}
