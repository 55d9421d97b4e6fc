/*
 * Sends and receives messages over UDP through a non-blocking DatagramChannel. Outgoing messages
 * are split into numbered packets on a splitting HandlerThread and queued as transmissions. A
 * send-loop thread works through these one transmission at a time, keeping a bounded window of
 * unacknowledged packets, retransmitting on timeout and failing a message after too many attempts.
 * A receive-loop thread acknowledges and reassembles data packets and hands received
 * acknowledgements to the send loop through a queue. Listeners run on a callback HandlerThread,
 * and open() must run before send() or close() because both use its lateinit fields.
 */
package ru.obterel.rubegprotocol

import android.os.Handler
import android.os.HandlerThread
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlin.concurrent.thread
import kotlin.math.min
import ru.obterel.rubegprotocol.packets.ContentType
import ru.obterel.rubegprotocol.packets.Headers
import ru.obterel.rubegprotocol.packets.HeadersBuilder
import ru.obterel.rubegprotocol.packets.Packet
import ru.obterel.rubegprotocol.structures.Queue

/**
 * File-private, so these do not conflict with the same names declared in RubegSocketKt.
 */
private val callbackThreadId = "RubegSocketCallbackThread"
private val splittingThreadId = "RubegSocketSplittingThread"

class RubegSocketOld {
    /**
     * Volatile so both loop threads see close() clearing it and leave their while loops.
     */
    @Volatile
    private var started = false

    // External writes are ignored; the state is changed only by open() and close()
    var isStarted: Boolean
        get() = started
        set(value) {}

    /**
     * Non-blocking, so receive returns at once when no datagram is waiting, and the receive loop
     * keeps checking the drop timeout.
     */
    private lateinit var socket: DatagramChannel

    /**
     * One thread takes every send request in post order, so message numbers and the order of
     * outgoing transmissions match the order of calls.
     */
    private lateinit var splittingThread: HandlerThread
    private lateinit var splittingHandler: Handler
    private lateinit var callbackThread: HandlerThread
    private lateinit var callbackHandler: Handler

    private var onTextMessageReceivedListener: ((String) -> Unit)? = null
    fun setOnTextMessageReceivedListener(listener: (String) -> Unit) {
        onTextMessageReceivedListener = listener
    }
    private var onBinaryMessageReceivedListener: ((ByteArray) -> Unit)? = null
    fun setOnBinaryMessageReceivedListener(listener: (ByteArray) -> Unit) {
        onBinaryMessageReceivedListener = listener
    }
    private var onConnectionStateChangedListener: ((Boolean) -> Unit)? = null
    fun setOnConnectionStateChangedListener(listener: (Boolean) -> Unit) {
        onConnectionStateChangedListener = listener
    }

    /**
     * Used only as the destination of SYNC packets; while null, no SYNC is sent.
     */
    var currentHost: Host? = null

    /**
     * Only maintainConnection() reads it, to set the token of SYNC packets; data packets take
     * their token from send().
     */
    var connectionToken: String? = null
    /**
     * Changed only by the receive loop. It becomes true on the first non-SYNC packet after
     * silence, and the listener is told on that change.
     */
    private var connected = false
    /**
     * Updated after every successful send, so SYNC packets go out only after syncInterval with no
     * outgoing traffic at all.
     */
    private var lastRequestTime: Long = 0
    private var lastResponseTime: Long = 0

    // In
    private var incomingTransmissions: HashMap<Long, IncomingTransmission> = HashMap()
    /**
     * Highest incoming message number seen, used to ignore packets of messages that were already
     * delivered.
     */
    private var incomingMessagesCount: Long = 0
    /**
     * Carries acknowledgements from the receive loop to the send loop, which alone touches
     * congestionWindow.
     */
    private val receivedAcknowledgements = Queue<PacketContainer>()
    /**
     * Acknowledgements this side owes. sendNextPacket sends them before any data and outside the
     * window.
     */
    private val acknowledgements = Queue<PacketContainer>()

    // Out
    private var outgoingTransmissions = Queue<OutgoingTransmission>()
    /**
     * Raised once per send on the splitting thread, so the first message is number 1; close()
     * resets it.
     */
    private var outgoingMessagesCount: Long = 0
    /**
     * The only transmission whose packets are being sent; the next one is dequeued only after this
     * is cleared on completion or failure.
     */
    private var outgoingTransmission: OutgoingTransmission? = null
    /**
     * Packets sent but not yet acknowledged, with their attempt count and last send time, capped
     * at congestionWindowSize.
     */
    private var congestionWindow: ArrayList<PacketContainerExtended> = ArrayList()

    fun open() {
        // Set before the loop threads start; otherwise their while(isStarted) checks would end
        // them at once.
        started = true
        socket = DatagramChannel.open()
        socket.configureBlocking(false)

        splittingThread = HandlerThread(splittingThreadId)
        splittingThread.start()
        splittingHandler = Handler(splittingThread.looper)

        callbackThread = HandlerThread(callbackThreadId)
        callbackThread.start()
        callbackHandler = Handler(callbackThread.looper)

        thread { startReceiveLoop() }
        thread { startSendLoop() }
    }

    fun close() {
        // HandlerThread.quit drops send requests still queued on the splitting thread. The
        // callback thread is quit by the receive loop once it sees started is false.
        splittingThread.quit()
        outgoingMessagesCount = 0
        started = false
        socket.close()
    }

    fun send(
        message: String,
        token: String?,
        host: Host,
        onComplete: (completed: Boolean) -> Unit
    ) {
        splittingHandler.post {
            // Encoding runs on the splitting thread, and text messages get no progress callback.
            val bytes = message.toByteArray(Charsets.UTF_8)
            send(bytes, ContentType.STRING, token, host, null, onComplete)
        }
    }

    fun send(
        message: ByteArray,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: (completed: Boolean) -> Unit
    ) {
        splittingHandler.post {
            send(message, ContentType.BINARY, token, host, onProgress, onComplete)
        }
    }

    fun send(
        stream: FileInputStream,
        totalBytes: Int,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: (completed: Boolean) -> Unit
    ) {
        splittingHandler.post {
            sendFile(stream, totalBytes, token, host, onProgress, onComplete)
        }
    }

    private fun send(
        message: ByteArray,
        contentType: ContentType,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)?,
        onComplete: (completed: Boolean) -> Unit
    ) {
        outgoingMessagesCount++
        val messageNumber = outgoingMessagesCount
        val messageSize = message.size
        // Ceiling division: with a packet size of 1000, 2500 bytes give 2 + 1 = 3 packets and 2000
        // bytes give 2.
        val packetsCount = message.size / ProtocolConstants.packetSize + if (message.size % ProtocolConstants.packetSize == 0) 0 else 1
        // An empty message has no packet to send or to be acknowledged.
        if (packetsCount == 0) return onComplete(false)
        val transmission = OutgoingTransmission(
            packetsCount,
            messageNumber,
            onProgress,
            onComplete
        )
        // Queued before its packets exist, so the send loop may ask for packets while they are
        // still being added; sendNextPacket sleeps when none is ready.
        outgoingTransmissions.enqueue(transmission)
        var packetNumber = 1
        var shift = 0
        while (shift < message.size) {
            // Set by dropFailedTransmissions, so the rest of a failed message is not split.
            if (transmission.failed) break
            // With 2500 bytes and size 1000, shifts run 0, 1000 and 2000, and the last packet
            // holds 500 bytes.
            val maxPosition = min(shift + ProtocolConstants.packetSize, message.size)

            val data = message.sliceArray(shift until maxPosition)

            // Every packet carries the full message size, the count and its byte offset, so the
            // receiver can place packets whatever order they arrive in.
            val headers = HeadersBuilder()
                .setMessageNumber(messageNumber)
                .setMessageSize(messageSize)
                .setPacketsCount(packetsCount)
                .setPacketNumber(packetNumber)
                .setPacketSize(data.size)
                .setShift(shift)
                .setToken(token)
                .build(contentType)

            val packet = Packet(headers, data)
            val container = PacketContainer(packet, host)
            transmission.addPacket(container)
            shift = maxPosition
            packetNumber++
        }
    }

    private fun sendFile(
        stream: FileInputStream,
        totalBytes: Int,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: (completed: Boolean) -> Unit
    ) {
        outgoingMessagesCount++
        val messageNumber = outgoingMessagesCount
        // Size and packet count come from the caller's totalBytes, not from the stream.
        val messageSize = totalBytes
        val packetsCount = totalBytes / ProtocolConstants.packetSize + if (totalBytes % ProtocolConstants.packetSize == 0) 0 else 1
        if (packetsCount == 0) return onComplete(false)
        val transmission = OutgoingTransmission(
            packetsCount,
            messageNumber,
            onProgress,
            onComplete
        )
        outgoingTransmissions.enqueue(transmission)

        val bufferedStream = BufferedInputStream(stream)
        var packetNumber = 1
        val buffer = ByteArray(ProtocolConstants.packetSize)

        var shift = 0
        // Each read becomes one packet whatever its length, and shift advances by the bytes
        // actually read.
        var readBytes = bufferedStream.read(buffer, 0, buffer.size)

        while (readBytes != -1) {
            if (transmission.failed) break
            val data = buffer.sliceArray(0 until readBytes)
            val headers = HeadersBuilder()
                .setMessageNumber(messageNumber)
                .setMessageSize(messageSize)
                .setPacketsCount(packetsCount)
                .setPacketNumber(packetNumber)
                .setPacketSize(data.size)
                .setShift(shift)
                .setToken(token)
                .build(ContentType.BINARY)

            val packet = Packet(headers, data)
            val container = PacketContainer(packet, host)
            transmission.addPacket(container)
            shift += readBytes
            packetNumber++
            readBytes = bufferedStream.read(buffer, 0, buffer.size)
        }
    }

    private fun startReceiveLoop() {
        // Starts the silence timer here so a drop is not reported the moment the loop begins.
        lastResponseTime = System.currentTimeMillis()
        while (isStarted) {
            // When no non-SYNC packet has arrived for connectionDropInterval, the timer restarts
            // and the listener gets false again each further interval of silence.
            if (lastResponseTime + ProtocolConstants.connectionDropInterval <= System.currentTimeMillis()) {
                connected = false
                callbackHandler.post {
                    onConnectionStateChangedListener?.invoke(false)
                }
                lastResponseTime = System.currentTimeMillis()
            }
            // Null covers no datagram waiting, an empty or undecodable datagram, and receive
            // errors.
            val container = readPacket() ?: continue
            val packet = container.first
            val host = container.second
            // Only non-SYNC traffic counts as a sign that the peer is alive.
            if (packet.headers.contentType != ContentType.SYNC) {
                lastResponseTime = System.currentTimeMillis()
                if (!connected) {
                    connected = true
                    callbackHandler.post {
                        onConnectionStateChangedListener?.invoke(true)
                    }
                }
            }
            when (packet.headers.contentType) {
                ContentType.ACKNOWLEDGEMENT -> receivedAcknowledgements.enqueue(PacketContainer(packet, host))
                ContentType.STRING, ContentType.BINARY -> handleDataPacket(packet, host)
                else -> {}
            }
            // Rebuilt on every pass, which discards incoming transmissions marked failed.
            incomingTransmissions = HashMap(incomingTransmissions.filter {
                !it.value.failed
            })
        }
        // Runs after close(). Callbacks still queued on the callback thread are dropped, and
        // incoming state is reset for a later open().
        callbackThread.quit()
        incomingMessagesCount = 0
        incomingTransmissions.clear()
        acknowledgements.clear()
        receivedAcknowledgements.clear()
    }

    private fun readPacket(): Pair<Packet, Host>? {
        // Datagrams longer than 1536 bytes are cut to fit, as DatagramChannel.receive discards the
        // excess.
        val buffer = ByteBuffer.allocate(1536)
        val address: SocketAddress = try {
            val received = socket.receive(buffer)
            buffer.flip()
            if (!buffer.hasRemaining()) {
                return null
            }
            received ?: return null
        } catch (e: Exception) {
            return null
        }
        // Passes the whole backing array, including unused bytes past the received length, so
        // decode gets no separate length.
        val packetBytes = buffer.array()
        val packet = Packet.decode(packetBytes) ?: return null
        val host = Host.create(address) ?: return null
        return Pair(packet, host)
    }

    private fun handleDataPacket(packet: Packet, host: Host) {
        if (!listOf(ContentType.STRING, ContentType.BINARY).contains(packet.headers.contentType)) return
        // Acknowledged before the duplicate checks, so a sender whose earlier acknowledgement was
        // lost still receives one and stops resending.
        val acknowledgement = Packet.createAcknowledgement(packet)
        acknowledgements.enqueue(PacketContainer(acknowledgement, host))
        val messageNumber = packet.headers.messageNumber
        // With incomingMessagesCount 5, a packet of message 3 is dropped unless message 3 is still
        // being assembled. Message number 0 is never treated as old.
        val oldMessage = messageNumber <= incomingMessagesCount && messageNumber != 0L
        val duplicate = incomingTransmissions[messageNumber] != null
        if (oldMessage && !duplicate) return
        if (messageNumber > incomingMessagesCount)
            incomingMessagesCount = messageNumber

        if (!incomingTransmissions.containsKey(messageNumber))
            incomingTransmissions[messageNumber] = IncomingTransmission()

        val transmission = incomingTransmissions[messageNumber] ?: return
        transmission.addPacket(packet)
        // Delivery waits until the transmission reports done, and the finished message's content
        // type picks the text or binary listener.
        if (!transmission.done) return
        if (packet.headers.contentType == ContentType.STRING) {
            // Decoded on the receive thread, so the listener gets the finished String.
            val message = String(transmission.data!!, Charsets.UTF_8)
            callbackHandler.post {
                onTextMessageReceivedListener?.invoke(message)
            }
        }
        if (packet.headers.contentType == ContentType.BINARY) {
            callbackHandler.post {
                onBinaryMessageReceivedListener?.invoke(transmission.data!!)
            }
        }
        // Removed after delivery, so later copies of its packets count as old and are only
        // acknowledged.
        incomingTransmissions.remove(messageNumber)
    }

    private fun startSendLoop() {
        // Each pass drains acknowledgements, retransmits due packets, drops failed messages, sends
        // at most one packet, then may send a SYNC.
        while (isStarted) {
            var container = receivedAcknowledgements.dequeue()
            while (container != null) {
                handleAcknowledgement(container.packet, container.host)
                container = receivedAcknowledgements.dequeue()
            }
            retransmitPackets()
            dropFailedTransmissions()
            sendNextPacket()
            maintainConnection()
        }
        // Cleared without calling onComplete for transmissions still queued or in flight.
        receivedAcknowledgements.clear()
        congestionWindow.clear()
        outgoingTransmissions.clear()
        outgoingTransmission = null
    }

    private fun handleAcknowledgement(acknowledgement: Packet, host: Host) {
        if (acknowledgement.headers.contentType != ContentType.ACKNOWLEDGEMENT) return
        // Acknowledgements matching nothing in the window, such as late or repeated ones, are
        // ignored.
        val index = congestionWindow.indexOfFirst {
            acknowledgement.isAcknowledgementOf(it.packet)
        }
        if (index == -1) return
        congestionWindow.removeAt(index)
        val transmission = outgoingTransmission ?: return
        // The window entry is still removed for an acknowledgement of an older message, but only
        // the current transmission's progress is updated.
        if (transmission.messageNumber != acknowledgement.headers.messageNumber) return
        transmission.addAcknowledgement(acknowledgement.headers.packetNumber)
        if (transmission.onProgress != null) {
            callbackHandler.post {
                transmission.onProgress!!(transmission.progress)
            }
        }

        if (!transmission.done) return
        callbackHandler.post {
            transmission.onComplete(true)
        }
        // Clearing it lets sendNextPacket dequeue the next transmission.
        outgoingTransmission = null
    }

    private fun retransmitPackets() {
        for (container in congestionWindow) {
            // A packet starts at 1 attempt. With maxAttemptsCount 3 it is resent at attempts 1 and
            // 2, which gives 3 sends. At 3 it is not sent, but the count rises to 4 so
            // dropFailedTransmissions removes it.
            if (container.lastAttemptTime + ProtocolConstants.retransmitInterval <= System.currentTimeMillis()) {
                if (container.attemptsCount < ProtocolConstants.maxAttemptsCount) {
                    // The prefix is handed to sendPacket, which does not use it.
                    val prefix = "-> ".repeat(container.attemptsCount + 1)
                    sendPacket(container.packet, container.host, prefix)
                    container.lastAttemptTime = System.currentTimeMillis()
                }
                container.attemptsCount++
            }
        }
    }

    private fun dropFailedTransmissions() {
        val messageNumbers = mutableSetOf<Long>()
        val iterator = congestionWindow.iterator()
        while (iterator.hasNext()) {
            val container = iterator.next()
            // When a packet exceeds the limit, its message is marked failed, and later window
            // entries of that message are removed in the same pass.
            if (container.attemptsCount > ProtocolConstants.maxAttemptsCount) {
                messageNumbers.add(container.packet.headers.messageNumber)
                iterator.remove()
                continue
            }
            if (messageNumbers.contains(container.packet.headers.messageNumber)) {
                iterator.remove()
                continue
            }
        }
        val transmission = outgoingTransmission ?: return
        if (messageNumbers.contains(transmission.messageNumber)) {
            callbackHandler.post {
                transmission.onComplete(false)
            }
            // Marking it failed stops the splitting loop adding further packets.
            outgoingTransmission?.failed = true
            outgoingTransmission = null
        }
    }

    private fun sendNextPacket() {
        // One owed acknowledgement is sent per call, and data waits while any are queued.
        var container = acknowledgements.dequeue()
        if (container != null) {
            sendPacket(container.packet, container.host, "-> ")
            return
        }
        // While the window is full, only retransmissions and acknowledgements are sent.
        if (congestionWindow.size >= ProtocolConstants.congestionWindowSize) return
        outgoingTransmission = outgoingTransmission ?: outgoingTransmissions.dequeue()
        if (outgoingTransmission == null) {
            Thread.sleep(ProtocolConstants.sleepInterval)
            return
        }
        container = outgoingTransmission!!.getNextPacket()
        if (container == null) {
            Thread.sleep(ProtocolConstants.sleepInterval)
            return
        }
        // Starts at 1 attempt with the current time, which starts the retransmit timer in
        // retransmitPackets.
        val extendedContainer = PacketContainerExtended(
            container.packet, container.host, 1, System.currentTimeMillis()
        )
        congestionWindow.add(extendedContainer)
        sendPacket(extendedContainer.packet, extendedContainer.host, "-> ")
    }

    private fun maintainConnection() {
        if (lastRequestTime + ProtocolConstants.syncInterval <= System.currentTimeMillis()) {
            val headers = Headers(ContentType.SYNC) {
                token = connectionToken
            }
            val packet = Packet(headers)
            // The elvis return leaves without sending when no host is set.
            sendPacket(packet, currentHost ?: return, "-> ")
        }
    }

    private fun sendPacket(packet: Packet, host: Host, prefix: String) {
        try {
            val address = InetSocketAddress(host.address, host.port)
            val packetBuffer = ByteBuffer.wrap(packet.encode())
            socket.send(packetBuffer, address)
            // Set only after a successful send, so failed sends do not postpone the next SYNC.
            lastRequestTime = System.currentTimeMillis()
        } catch (e: Exception) {
            // Send errors are printed and swallowed. A data packet left in the window is sent
            // again by retransmitPackets.
            e.printStackTrace()
        }
    }
}
