/*
 * Tracks one outgoing message: a FIFO queue of packets waiting to be sent, and one flag per
 * 1-based packet number that is set as acknowledgements arrive. progress gives the acknowledged
 * share as a whole percent, and done is true once every packet is acknowledged. failed is backed
 * by an AtomicBoolean, so any thread sees its latest value.
 */
package ru.obterel.rubegprotocol

import java.util.concurrent.atomic.AtomicBoolean

import ru.obterel.rubegprotocol.structures.Queue

class OutgoingTransmission(
    packetsCount: Int,
    val messageNumber: Long,
    val onProgress: ((Int) -> Unit)?,
    val onComplete: (Boolean) -> Unit
) {
    private val packetsQueue: Queue<PacketContainer> = Queue()
    private val acknowledgements = BooleanArray(packetsCount)
    private var isFailed: AtomicBoolean = AtomicBoolean(false)

    var failed: Boolean
        get() = isFailed.get()
        set(value) = isFailed.set(value)

    fun addPacket(packetContainer: PacketContainer) {
        packetsQueue.enqueue(packetContainer)
    }

    fun getNextPacket(): PacketContainer? {
        return packetsQueue.dequeue()
    }

    fun addAcknowledgement(packetNumber: Int) {
        // A number outside 1..packetsCount throws ArrayIndexOutOfBoundsException.
        acknowledgements[packetNumber - 1] = true
    }

    val progress: Int
        get() {
            var sum = 0
            acknowledgements.forEach { value ->
                if (value) sum++
            }
            // Integer division rounds down: 3 of 64 acknowledged gives 300 / 64 = 4.
            return (sum * 100) / acknowledgements.size
        }

    val done: Boolean
        get() {
            acknowledgements.forEach { value ->
                if (!value) return false
            }
            return true
        }
}
