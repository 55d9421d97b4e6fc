/*
 * Runs a message protocol over a non-blocking UDP DatagramChannel. Outgoing messages are split
 * into numbered packets, sent through a bounded congestion window with retransmission, and
 * completed once every packet is acknowledged. Incoming data packets are acknowledged, reassembled
 * by message number and delivered to listeners. open() starts a splitting HandlerThread that
 * builds packets, a callback HandlerThread that runs every listener and completion callback, and
 * two plain threads running the receive and send loops, which pass acknowledgements to each other
 * through queues. close() clears started, each loop reports to the Synchronizer as it exits, and
 * reset() then tears everything down and releases the mutex held since close().
 */
package ru.obterel.rubegprotocol

import android.os.Handler
import android.os.HandlerThread
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.packets.ContentType
import ru.obterel.rubegprotocol.packets.Headers
import ru.obterel.rubegprotocol.packets.HeadersBuilder
import ru.obterel.rubegprotocol.packets.Packet
import ru.obterel.rubegprotocol.structures.Queue
import ru.obterel.rubegprotocol.utils.Synchronizer

/**
 * Private to this file, so it cannot clash with the same-named values in RubegSocketOldKt.
 */
private val callbackThreadId = "RubegSocketCallbackThread"

/**
 * Together with sendingThreadId this forms the Synchronizer's key set: the receive loop reports
 * this key as its last step.
 */
private val receivingThreadId = "RubegSocketreceivingThreadId"

private val sendingThreadId = "RubegSocketsendingThreadId"

/**
 * Thread name for the HandlerThread that turns public send calls into packets.
 */
private val splittingThreadId = "RubegSocketSplittingThread"

class RubegSocket {
    private lateinit var socket: DatagramChannel

    /**
     * The public send overloads post their work here, so splitting and stream reading happen off
     * the caller's thread and in posting order.
     */
    private var splittingThread: HandlerThread? = null
    /**
     * Every listener, onProgress and onComplete is posted here, so callbacks never run on the loop
     * threads.
     */
    private var callbackThread: HandlerThread? = null
    private var splittingHandler: Handler? = null
    private var callbackHandler: Handler? = null

    /**
     * Volatile because both loop threads poll it while close() clears it from another thread.
     */
    @Volatile
    private var started: Boolean = false
    /**
     * Set by the receive loop when a data packet arrives and cleared when connectionDropInterval
     * passes in silence; the state listener fires only on these transitions.
     */
    private var connected: Boolean = false
    /**
     * Highest message number seen from the peer; data packets numbered at or below it with no open
     * transmission are treated as already handled.
     */
    private var incomingMessagesCount: Long = 0
    /**
     * Last number given to an outgoing message; the first message after open() gets 1.
     */
    private var outgoingMessagesCount: Long = 0

    /**
     * Keyed by incoming message number; the receive loop replaces the map on every pass to drop
     * failed entries.
     */
    private var incomingTransmissions = hashMapOf<Long, IncomingTransmission>()
    /**
     * Messages waiting their turn; only outgoingTransmission, one at a time, feeds packets into
     * the congestion window.
     */
    private var outgoingTransmissions = Queue<OutgoingTransmission>()
    private var outgoingTransmission: OutgoingTransmission? = null

    /**
     * Filled by the receive loop and drained only by the send loop, which owns the congestion
     * window.
     */
    private val receivedAcknowledgements = Queue<PacketContainer>()
    /**
     * Acknowledgements owed to the peer; sendNextPacket sends these before any data packet and
     * outside the congestion window.
     */
    private val acknowledgements = Queue<PacketContainer>()
    /**
     * Packets sent but not yet acknowledged, each with its attempt count and last send time; its
     * size is capped by congestionWindowSize.
     */
    private var congestionWindow: MutableList<PacketContainerExtended> = mutableListOf()

    /**
     * Time of the last received data packet, used to detect a dropped connection.
     */
    private var lastResponseTime: Long = 0
    /**
     * Time of the last successful send; maintainConnection uses it to decide when a SYNC is due.
     */
    private var lastRequestTime: Long = 0

    // Колбеки
    var currentHost: Host? = null
    private var onTextMessageReceivedListener: ((text: String) -> Unit)? = null
    private var onBinaryMessageReceivedListener: ((bytes: ByteArray) -> Unit)? = null
    private var onConnectionStateChangedListener: ((state: Boolean) -> Unit)? = null
    /**
     * Posted every time connectionDropInterval passes with no data, whether or not the socket was
     * connected.
     */
    private var onReconnect: (() -> Unit)? = null

    fun setOnTextMessageReceivedListener(listener: ((text: String) -> Unit)) {
        this.onTextMessageReceivedListener = listener
    }

    fun setOnBinaryMessageReceivedListener(listener: ((bytes: ByteArray) -> Unit)) {
        this.onBinaryMessageReceivedListener = listener
    }

    fun setOnConnectionStateChangedListener(listener: ((state: Boolean) -> Unit)) {
        this.onConnectionStateChangedListener = listener
    }

    fun setOnReconnect(callback: () -> Unit) {
        this.onReconnect = callback
    }

    /**
     * Sent in SYNC packets by maintainConnection.
     */
    var connectionToken: String? = null

    /**
     * Each loop calls synchronize with its own key as it ends, and reset() is the action tied to
     * the two keys.
     */
    private val synchronizer: Synchronizer<String> = Synchronizer(
        keys = setOf(sendingThreadId, receivingThreadId),
        action = { this.reset() }
    )
    /**
     * Guards started across open, close and isStarted; close() holds it until reset() releases it.
     */
    private val mutex: Semaphore = Semaphore(1)

    /**
     * Blocks while a close is in progress, because the mutex stays held until both loops have
     * finished.
     */
    fun isStarted(): Boolean {
        mutex.acquire()
        val result = started
        mutex.release()
        return result
    }

    fun open() {
        try {
            mutex.acquire()

            // Открываем байт-канал
            socket = DatagramChannel.open()
            // Non-blocking so receive returns at once when nothing is waiting, letting the receive
            // loop keep checking started and the drop timer.
            socket.configureBlocking(false)

            splittingThread = HandlerThread(splittingThreadId)
            splittingThread!!.start()
            splittingHandler = Handler(splittingThread!!.looper)

            callbackThread = HandlerThread(callbackThreadId)
            callbackThread!!.start()
            callbackHandler = Handler(callbackThread!!.looper)

            // Must be set before the loop threads start, since each loop runs only while started
            // is true.
            started = true

            thread {
                startReceiveLoop()
            }

            thread {
                startSendLoop()
            }
        } finally {
            mutex.release()
        }
    }

    // The mutex stays acquired until both loops finish and reset() releases it. A socket that is
    // not started runs no loops, so the mutex is released here.
    fun close() {
        mutex.acquire()
        if (!started) return mutex.release()
        started = false
    }

    /**
     * Clears all per-connection state so the next open() numbers messages from 1 again, then
     * closes the channel; the finally releases the mutex taken by close() even if closing throws.
     */
    private fun reset() {
        try {
            splittingThread?.quit()
            splittingThread = null
            splittingHandler = null

            // quitSafely, unlike the quit above, lets already posted callbacks such as
            // onComplete(false) from the send loop still run.
            callbackThread?.quitSafely()
            callbackThread = null
            callbackHandler = null

            incomingMessagesCount = 0
            outgoingMessagesCount = 0
            connected = false

            incomingTransmissions.clear()
            outgoingTransmissions.clear()
            outgoingTransmission = null
            congestionWindow.clear()
            receivedAcknowledgements.clear()
            acknowledgements.clear()

            socket.close()
        } catch (exception: IOException) {
            exception.printStackTrace()
        } finally {
            mutex.release()
        }
    }

    // Отправляет данные на хост
    fun send(message: String, token: String?, host: Host, onComplete: (success: Boolean) -> Unit) {
        // After close this reports failure directly on the caller's thread, not on the callback
        // thread.
        if (!started) {
            onComplete(false)
            return
        }

        splittingHandler?.post {
            // Uses UTF-8, matching the receiver's decoding of STRING messages.
            val bytes = message.toByteArray()
            send(bytes, ContentType.STRING, token, host, null, onComplete)
        }
    }

    fun send(
        message: ByteArray,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: (success: Boolean) -> Unit
    ) {
        if (!started) {
            onComplete(false)
            return
        }

        splittingHandler?.post {
            send(message, ContentType.BINARY, token, host, onProgress, onComplete)
        }
    }

    /**
     * size must be the stream's length: it sets the packet count and message size headers, while
     * the loop reads until end of stream.
     */
    fun send(
        stream: FileInputStream,
        size: Int,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)? = null,
        onComplete: (success: Boolean) -> Unit
    ) {
        if (!started) {
            onComplete(false)
            return
        }

        splittingHandler?.post {
            sendFile(stream, size, token, host, onProgress, onComplete)
        }
    }

    /**
     * Runs on the splitting thread. With a packet size of 1000, 2500 bytes give 2 + 1 = 3 packets
     * with shifts 0, 1000 and 2000 and sizes 1000, 1000 and 500.
     */
    private fun send(
        data: ByteArray,
        contentType: ContentType,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)?,
        onComplete: (success: Boolean) -> Unit
    ) {
        // The number is used up even when the message turns out empty.
        val messageNumber = ++outgoingMessagesCount
        var packetsCount = data.size / ProtocolConstants.packetSize
        if (data.size % ProtocolConstants.packetSize != 0) {
            ++packetsCount
        }
        // An empty message has no packet to send or to be acknowledged.
        if (packetsCount == 0) return onComplete(false)

        val transmission =
            OutgoingTransmission(
                packetsCount = packetsCount,
                messageNumber = messageNumber,
                onProgress = onProgress,
                onComplete = onComplete
            )

        // Enqueued before its packets are added, so the send loop may start on it while splitting
        // continues; checking failed stops the splitting once the send loop gives up on it.
        outgoingTransmissions.enqueue(transmission)

        var shift = 0
        var packetNumber = 1

        while (shift < data.size && !transmission.failed) {
            var packetSize = ProtocolConstants.packetSize

            if (shift + packetSize > data.size) {
                packetSize = data.size - shift
            }

            val bytes = data.sliceArray(shift until shift + packetSize)

            val headers = HeadersBuilder()
                .setMessageNumber(messageNumber)
                .setMessageSize(data.size)
                .setPacketsCount(packetsCount)
                .setPacketNumber(packetNumber)
                .setPacketSize(bytes.size)
                .setShift(shift)
                .setToken(token)
                .build(contentType)

            val packet = Packet(headers, bytes)

            transmission.addPacket(PacketContainer(packet, host))

            shift += packetSize
            ++packetNumber
        }
    }

    private fun sendFile(
        stream: FileInputStream,
        size: Int,
        token: String?,
        host: Host,
        onProgress: ((progress: Int) -> Unit)?,
        onComplete: (success: Boolean) -> Unit
    ) {
        val messageNumber = ++outgoingMessagesCount
        var packetsCount = size / ProtocolConstants.packetSize
        if (size % ProtocolConstants.packetSize != 0) {
            ++packetsCount
        }
        if (packetsCount == 0) return onComplete(false)

        val transmission =
            OutgoingTransmission(
                packetsCount = packetsCount,
                messageNumber = messageNumber,
                onProgress = onProgress,
                onComplete = onComplete
            )

        outgoingTransmissions.enqueue(transmission)

        val bufferedStream = BufferedInputStream(stream)

        val packetBuffer = ByteArray(ProtocolConstants.packetSize)
        // A read may return fewer bytes than asked; each read becomes one packet of that length,
        // and shift advances by the bytes actually read.
        var packetsDataSize = bufferedStream.read(packetBuffer, 0, ProtocolConstants.packetSize)
        var shift = 0
        var packetNumber = 1

        while (packetsDataSize != -1 && !transmission.failed) {
            val headers = HeadersBuilder()
                .setMessageNumber(messageNumber)
                .setMessageSize(size)
                .setPacketsCount(packetsCount)
                .setPacketNumber(packetNumber)
                .setPacketSize(packetsDataSize)
                .setShift(shift)
                .setToken(token)
                .build(ContentType.BINARY)

            // Copies out the bytes because packetBuffer is reused by the next read.
            val packet = Packet(headers, packetBuffer.sliceArray(0 until packetsDataSize))

            transmission.addPacket(PacketContainer(packet, host))

            shift += packetsDataSize
            packetsDataSize = bufferedStream.read(packetBuffer, 0, ProtocolConstants.packetSize)
            ++packetNumber
        }
    }

    /**
     * Never blocks: with no datagram waiting, a pass only checks the drop timer and starts again.
     */
    private fun startReceiveLoop() {
        lastResponseTime = System.currentTimeMillis()

        while (started) {
            // With an interval of 10000 ms and the last data at t=0, onReconnect is posted at
            // t≥10000 and the timer restarts, so it repeats once per interval while the peer is
            // silent.
            if (lastResponseTime + ProtocolConstants.connectionDropInterval <= System.currentTimeMillis()) {
                lastResponseTime = System.currentTimeMillis()

                callbackHandler?.post {
                    this.onReconnect?.invoke()
                }

                if (connected) {
                    connected = false

                    callbackHandler?.post {
                        this.onConnectionStateChangedListener?.invoke(false)
                    }
                }
            }

            val (packet, host) = readPacket() ?: continue

            // Only data packets count as a response; acknowledgements and other types do not
            // refresh lastResponseTime.
            when (packet.headers.contentType) {
                ContentType.BINARY, ContentType.STRING -> {
                    lastResponseTime = System.currentTimeMillis()

                    if (!this.connected) {
                        this.connected = true

                        callbackHandler?.post {
                            this.onConnectionStateChangedListener?.invoke(true)
                        }
                    }
                }

                else -> {}
            }

            when (packet.headers.contentType) {
                ContentType.ACKNOWLEDGEMENT -> receivedAcknowledgements.enqueue(
                    PacketContainer(
                        packet = packet,
                        host = host
                    )
                )

                ContentType.BINARY, ContentType.STRING -> handleDataPacket(packet, host)
                else -> {}
            }

            // Rebuilding the map drops every incoming transmission whose failed flag is set.
            incomingTransmissions = incomingTransmissions
                .filter { !it.value.failed }
                .let { HashMap(it) }
        }

        synchronizer.synchronize(receivingThreadId)
    }

    private fun readPacket(): Pair<Packet, Host>? {
        // DatagramChannel discards the bytes of any datagram beyond this buffer's 1536.
        val buffer = ByteBuffer.allocate(1536)

        var receivedAddress: SocketAddress? = null

        try {
            // Returns null when no datagram is waiting; any exception, including from a closed
            // channel, also yields null.
            receivedAddress = socket.receive(buffer)

            buffer.flip()

            if (!buffer.hasRemaining()) {
                return null
            }

            if (receivedAddress == null) {
                return null
            }
        } catch (exception: Exception) {
            return null
        }

        // The whole backing array is decoded, including unused bytes past the datagram's end.
        val bytes = buffer.array()

        val packet = Packet.decode(bytes) ?: return null
        val host = Host.create(receivedAddress) ?: return null

        return Pair(packet, host)
    }

    /**
     * Every data packet is acknowledged before the duplicate check, so a peer whose first
     * acknowledgement was lost stops retransmitting.
     */
    private fun handleDataPacket(packet: Packet, host: Host) {
        if (packet.headers.contentType !in arrayOf(
                ContentType.STRING,
                ContentType.BINARY
            )
        ) {
            return
        }

        val acknowledgement = Packet.createAcknowledgement(packet)
        acknowledgements.enqueue(PacketContainer(acknowledgement, host))

        val messageNumber = packet.headers.messageNumber

        // E.g. with incomingMessagesCount at 5, a packet of message 3 with no open transmission
        // belongs to a finished or dropped message and is ignored; message number 0 never takes
        // this path.
        if (messageNumber <= incomingMessagesCount && messageNumber != 0L && incomingTransmissions[messageNumber] == null) {
            return
        }

        if (messageNumber > incomingMessagesCount) {
            incomingMessagesCount = messageNumber
        }

        if (!incomingTransmissions.containsKey(messageNumber)) {
            incomingTransmissions[messageNumber] = IncomingTransmission()
        }

        val transmission = incomingTransmissions[messageNumber] ?: return
        transmission.addPacket(packet)

        if (transmission.done) {
            if (packet.headers.contentType == ContentType.STRING) {
                // Text is decoded here, while binary data is read from the transmission when the
                // callback runs.
                val text = transmission.data!!.toString(Charsets.UTF_8)

                callbackHandler?.post {
                    this.onTextMessageReceivedListener?.invoke(text)
                }
            }

            if (packet.headers.contentType == ContentType.BINARY) {
                callbackHandler?.post {
                    onBinaryMessageReceivedListener?.invoke(transmission.data!!)
                }
            }

            // Once removed, late retransmissions of this message fall under the duplicate rule
            // above.
            incomingTransmissions.remove(messageNumber)
        }
    }

    /**
     * Received acknowledgements are handled first so that acknowledged packets leave the window
     * before retransmission is checked.
     */
    private fun startSendLoop() {
        while (started) {
            var container = receivedAcknowledgements.dequeue()

            while (container != null) {
                val (packet, host) = container
                handleAcknowledgement(packet, host)
                container = receivedAcknowledgements.dequeue()
            }

            retransmitPackets()
            dropFailedTransmissions()

            sendNextPacket()
            maintainConnection()
        }

        // Stops the splitting thread so no new transmission is enqueued, then fails the current
        // and every queued transmission through the callback thread.
        splittingThread?.quit()
        splittingThread = null
        splittingHandler = null

        val transmission = outgoingTransmission

        if (transmission != null) {
            callbackHandler?.post {
                transmission.onComplete(false)
            }
        }

        outgoingTransmission = null

        var outgoingTransmission = outgoingTransmissions.dequeue()

        while (outgoingTransmission != null) {
            val pending = outgoingTransmission

            callbackHandler?.post {
                pending.onComplete(false)
            }

            outgoingTransmission = outgoingTransmissions.dequeue()
        }

        synchronizer.synchronize(sendingThreadId)
    }

    /**
     * A matching packet leaves the window even when its message is not the current one; only
     * acknowledgements of the current message count toward its progress.
     */
    private fun handleAcknowledgement(acknowledgement: Packet, host: Host) {
        if (acknowledgement.headers.contentType != ContentType.ACKNOWLEDGEMENT) {
            return
        }

        val index = congestionWindow.indexOfFirst {
            acknowledgement.isAcknowledgementOf(it.packet)
        }

        if (index == -1) {
            return
        }

        congestionWindow.removeAt(index)

        val transmission = outgoingTransmission ?: return

        if (transmission.messageNumber != acknowledgement.headers.messageNumber) {
            return
        }

        transmission.addAcknowledgement(acknowledgement.headers.packetNumber)

        transmission.onProgress?.let { onProgress ->
            callbackHandler?.post {
                onProgress(transmission.progress)
            }
        }

        if (transmission.done) {
            callbackHandler?.post {
                transmission.onComplete(true)
            }

            // Clearing it lets sendNextPacket take the next queued transmission.
            outgoingTransmission = null
        }
    }

    /**
     * With maxAttemptsCount 3: the first send sets attempts to 1, two timeouts resend and raise it
     * to 2 and 3, and the next timeout only raises it to 4, which dropFailedTransmissions treats
     * as failure.
     */
    private fun retransmitPackets() {
        congestionWindow.forEach { container ->
            if (container.lastAttemptTime + ProtocolConstants.retransmitInterval <= System.currentTimeMillis()) {
                if (container.attemptsCount < ProtocolConstants.maxAttemptsCount) {
                    val suffix = "-> ".repeat(container.attemptsCount + 1)
                    sendPacket(container.packet, container.host, suffix)
                    container.lastAttemptTime = System.currentTimeMillis()
                }

                ++container.attemptsCount
            }
        }
    }

    /**
     * Gathers the message numbers of packets past the attempt limit and removes those packets,
     * plus any later window entries of the same messages.
     */
    private fun dropFailedTransmissions() {
        val failedMessageNumbers = mutableSetOf<Long>()

        with(congestionWindow.iterator()) {
            while (hasNext()) {
                val current = next()

                if (current.attemptsCount > ProtocolConstants.maxAttemptsCount) {
                    failedMessageNumbers.add(current.packet.headers.messageNumber)
                    remove()
                    continue
                }

                if (failedMessageNumbers.contains(current.packet.headers.messageNumber)) {
                    remove()
                }
            }
        }

        val transmission = outgoingTransmission ?: return

        if (failedMessageNumbers.contains(transmission.messageNumber)) {
            callbackHandler?.post {
                transmission.onComplete(false)
            }

            // Setting failed stops the splitting thread from adding more packets to this
            // transmission.
            outgoingTransmission?.failed = true
            outgoingTransmission = null
        }
    }

    /**
     * Sends at most one packet per send-loop pass, and an owed acknowledgement takes that turn.
     */
    private fun sendNextPacket() {
        val acknowledgement = acknowledgements.dequeue()

        if (acknowledgement != null) {
            sendPacket(acknowledgement.packet, acknowledgement.host, "-> ")
            return
        }

        if (congestionWindow.size >= ProtocolConstants.congestionWindowSize) {
            return
        }

        // The current transmission is kept until done or failed; a new one is dequeued only when
        // there is none.
        val transmission = outgoingTransmission ?: outgoingTransmissions.dequeue()
        this.outgoingTransmission = transmission

        if (transmission == null) {
            // Sleeping here keeps the loop from spinning when there is nothing to send.
            Thread.sleep(ProtocolConstants.sleepInterval)
            return
        }

        val container = transmission.getNextPacket()

        // Null when every packet built so far for this transmission is already in flight.
        if (container == null) {
            Thread.sleep(ProtocolConstants.sleepInterval)
            return
        }

        val packet = container.packet
        val host = container.host

        congestionWindow.add(
            PacketContainerExtended(
                packet,
                host,
                attemptsCount = 1,
                lastAttemptTime = System.currentTimeMillis()
            )
        )

        sendPacket(packet, host, "-> ")
    }

    private fun maintainConnection() {
        // Any successful send refreshes lastRequestTime, so a SYNC goes out only after
        // syncInterval with no traffic, and only once currentHost is set.
        if (lastRequestTime + ProtocolConstants.syncInterval <= System.currentTimeMillis()) {
            val packet = Packet(
                Headers(ContentType.SYNC) {
                    setToken(connectionToken)
                }
            )

            currentHost?.let { host ->
                sendPacket(packet, host, "-> ")
            }
        }
    }

    /**
     * Errors are printed and swallowed; lastRequestTime moves only when send does not throw.
     */
    private fun sendPacket(packet: Packet, host: Host, suffix: String) {
        try {
            val address = InetSocketAddress(host.address, host.port)
            val buffer = ByteBuffer.wrap(packet.encode())

            socket.send(buffer, address)

            lastRequestTime = System.currentTimeMillis()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
