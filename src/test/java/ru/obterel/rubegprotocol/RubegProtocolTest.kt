/*
 * Exercises the shared RubegProtocol over loopback UDP: a Peer channel plays the remote side,
 * acknowledging each STRING or BINARY packet and reassembling whole messages through
 * IncomingTransmission. The protocol is configured with the peer's port and asked to send text and
 * binary data. Other tests aim it at a bound channel that is never read, to see sends fail after
 * retries and on stop. The rest check the Coder round trip on padded buffers, RubegSocket closing
 * before it is opened, and Queue under two concurrent readers. The protocol is one object for
 * every test, so each test ends with stop().
 */
package ru.obterel.rubegprotocol

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.obterel.rubegprotocol.packets.Coder
import ru.obterel.rubegprotocol.packets.ContentType
import ru.obterel.rubegprotocol.packets.Headers
import ru.obterel.rubegprotocol.packets.Packet
import ru.obterel.rubegprotocol.structures.Queue
import ru.obterel.rubegprotocol.watchers.MessageWatcher

// The library alone: a plain Application host.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RubegProtocolTest {
    /**
     * sharedInstance is the same object in every test, so configuration and subscriptions made by
     * one test are still there in the next.
     */
    private val protocol = RubegProtocol.sharedInstance

    @After
    fun stop() = protocol.stop()

    /** A peer on loopback that acknowledges data packets and puts together whole messages. */
    private class Peer {
        // Port 0 lets the system pick a free port; the next line reads it back so the protocol can
        // be configured with it.
        val channel: DatagramChannel = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val port = (channel.localAddress as InetSocketAddress).port
        // Keyed by message number, so packets of several messages can be collected side by side.
        private val transmissions = HashMap<Long, IncomingTransmission>()
        // Set by every receive to the sender's address. Acknowledgements and sendText reply there,
        // so sendText needs at least one earlier receive.
        lateinit var client: InetSocketAddress

        fun receive(): Packet? {
            // The whole buffer goes to the decoder, zero tail after the datagram included; the
            // coder test checks decoding copes with that padding.
            val buffer = ByteBuffer.allocate(1536)
            // Blocks until a datagram arrives, because the channel stays in blocking mode.
            client = channel.receive(buffer) as InetSocketAddress
            return Packet.decode(buffer.array())
        }

        fun receiveMessage(): Pair<ContentType, ByteArray> {
            while (true) {
                // Packets that don't decode are skipped. The loop only returns with a complete
                // message, so it waits indefinitely if none comes.
                val packet = receive() ?: continue
                // Packets of any other content type are neither acknowledged nor stored.
                if (packet.headers.contentType != ContentType.STRING &&
                    packet.headers.contentType != ContentType.BINARY) continue
                // Every data packet is acknowledged, repeats included, before it is added to its
                // transmission.
                channel.send(ByteBuffer.wrap(Packet.createAcknowledgement(packet).encode()), client)
                val transmission = transmissions.getOrPut(packet.headers.messageNumber) { IncomingTransmission() }
                transmission.addPacket(packet)
                // The content type returned is that of the packet that completed the message.
                if (transmission.done) return Pair(packet.headers.contentType, transmission.data!!)
            }
        }

        fun sendText(text: String, messageNumber: Long) {
            val bytes = text.toByteArray()
            // A one-packet message: message size and packet size both equal the byte length,
            // packet 1 of 1.
            val headers = Headers(ContentType.STRING) {
                this.messageNumber = messageNumber
                messageSize = bytes.size
                packetsCount = 1
                packetNumber = 1
                packetSize = bytes.size
            }
            channel.send(ByteBuffer.wrap(Packet(headers, bytes).encode()), client)
        }
    }

    @Test
    fun sendsTextAndBinaryToPeerAndDeliversItsAnswer() {
        val peer = Peer()
        val answers = LinkedBlockingQueue<String>()
        val completions = LinkedBlockingQueue<Boolean>()
        val progress = LinkedBlockingQueue<Int>()
        protocol.subscribe(object : MessageWatcher {
            override fun onTextMessageReceived(message: String) { answers.add(message) }
            override fun onBinaryMessageReceived(message: ByteArray) {}
        })
        protocol.configure(arrayListOf("127.0.0.1"), peer.port)
        protocol.start()

        // In UTF-8 the repeated word is nine two-byte letters plus a space, 19 bytes, so 300
        // copies give 5700 bytes, and the JSON wrapping makes 5711.
        val text = "{\"text\":\"" + "сообщение ".repeat(300) + "\"}"
        // 5000 bytes cycling through 0..250, so a packet put in the wrong place changes the
        // content.
        val binary = ByteArray(5000) { (it % 251).toByte() }
        protocol.send(text) { completions.add(it) }
        // For binary data, the progress callback comes before the completion callback.
        protocol.send(binary, { progress.add(it) }) { completions.add(it) }

        // The peer expects the messages in the order they were sent.
        val first = peer.receiveMessage()
        assertEquals(ContentType.STRING, first.first)
        assertEquals(text, first.second.toString(Charsets.UTF_8))
        val second = peer.receiveMessage()
        assertEquals(ContentType.BINARY, second.first)
        assertArrayEquals(binary, second.second)

        // One true for each of the two sends.
        assertEquals(true, completions.poll(10, TimeUnit.SECONDS))
        assertEquals(true, completions.poll(10, TimeUnit.SECONDS))
        // Drains progress reports until the next one is 100. Each wait must produce a value within
        // 10 s, so the test fails if 100 never arrives.
        while (progress.peek() != 100) assertNotNull(progress.poll(10, TimeUnit.SECONDS))

        // The protocol must hand the peer's own message to the subscribed watcher as text.
        peer.sendText("{\"answer\":\"ok\"}", 1)
        assertEquals("{\"answer\":\"ok\"}", answers.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun sendToSilentPortFailsAfterRetries() {
        // Bound but never read, so nothing is ever acknowledged.
        val silent = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        protocol.configure(arrayListOf("127.0.0.1"), (silent.localAddress as InetSocketAddress).port)
        val done = CountDownLatch(1)
        var result: Boolean? = null
        // start() is not called in this test; the completion is still expected.
        protocol.send("{}") { result = it; done.countDown() }
        // Waits up to 20 s for the retries to run out. result is written on another thread and
        // read only after the latch has opened.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertEquals(false, result)
        silent.close()
    }

    @Test
    fun stoppingFailsTheSendsStillPending() {
        val silent = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        protocol.configure(arrayListOf("127.0.0.1"), (silent.localAddress as InetSocketAddress).port)
        val completions = LinkedBlockingQueue<Boolean>()
        repeat(2) { protocol.send("{}") { completions.add(it) } }
        // Gives the two sends time to be taken up before stopping.
        Thread.sleep(500)
        protocol.stop()
        // Both pending sends must complete with false once the protocol stops.
        assertEquals(false, completions.poll(5, TimeUnit.SECONDS))
        assertEquals(false, completions.poll(5, TimeUnit.SECONDS))
        silent.close()
    }

    @Test
    fun coderReadsWholeReceiveBufferAndRejectsGarbage() {
        val data = "данные".toByteArray()
        val headers = Headers(ContentType.STRING) {
            messageNumber = 7; messageSize = data.size; packetsCount = 1; packetNumber = 1
            packetSize = data.size; token = "токен"
        }
        // copyOf pads with zero bytes, as the Peer's receive buffer does.
        val buffer = Packet(headers, data).encode().copyOf(1536)
        val decoded = Packet.decode(buffer)!!
        assertArrayEquals(data, decoded.data)
        assertEquals("токен", decoded.headers.token)
        assertEquals(7L, decoded.headers.messageNumber)

        // The acknowledgement also goes through encode and a padded decode, and carries an empty
        // body.
        val acknowledgement = Packet.decode(Packet.createAcknowledgement(decoded).encode().copyOf(1536))!!
        assertTrue(acknowledgement.isAcknowledgementOf(decoded))
        assertEquals(0, acknowledgement.data!!.size)

        // A buffer of one repeated byte and a three-byte array must both decode to null rather
        // than throw.
        assertNull(Coder().decode(ByteArray(1536) { 0x55 }))
        assertNull(Coder().decode(byteArrayOf(0, 1, 2)))
    }

    @Test
    fun emptyMessageFailsWithoutHoldingBackTheNextOne() {
        val peer = Peer()
        val completions = LinkedBlockingQueue<Boolean>()
        protocol.configure(arrayListOf("127.0.0.1"), peer.port)
        // The empty message must be reported as failed, and the string sent after it must still be
        // delivered.
        protocol.send(ByteArray(0)) { completions.add(it) }
        protocol.send("{}") { completions.add(it) }
        assertEquals(false, completions.poll(10, TimeUnit.SECONDS))
        assertEquals("{}", peer.receiveMessage().second.toString(Charsets.UTF_8))
        assertEquals(true, completions.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun socketClosedBeforeOpeningDoesNotBlock() {
        val socket = RubegSocket()
        // Runs on a daemon thread so that a blocking call cannot keep the JVM alive. Closing twice
        // and then querying the state must all return.
        val closing = thread(isDaemon = true) { socket.close(); socket.close(); socket.isStarted() }
        closing.join(5000)
        // Still alive after the 5 s join means one of the calls blocked.
        assertFalse(closing.isAlive)
    }

    @Test
    fun queueGivesEachItemToOneOfTwoConcurrentReaders() {
        val queue = Queue<Int>()
        // Filled before the readers start, so a null from dequeue means the queue is empty and
        // ends that reader.
        repeat(200_000) { queue.enqueue(it) }
        val taken = ConcurrentLinkedQueue<Int>()
        List(2) { thread { while (true) taken.add(queue.dequeue() ?: break) } }.forEach { it.join() }
        // The count shows no item was lost; the set size below shows none was handed to both
        // readers.
        assertEquals(200_000, taken.size)
        assertEquals(200_000, taken.toSet().size)
    }
}
