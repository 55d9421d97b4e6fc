/*
 * Keeps one shared client for the Rubeg protocol. It holds a host list, an auth token and watcher
 * lists, and puts a RubegSocket in front of them. The socket's callbacks come back through the
 * private handlers, which pass each event on to every subscribed watcher of that kind. Sends start
 * the socket lazily and pick a host by rotating an index over the configured list. That index
 * moves forward each time the socket asks to reconnect. Call configure while stopped and before
 * sending, otherwise sends complete with false.
 */
package ru.obterel.rubegprotocol

import java.util.Collections
import ru.obterel.rubegprotocol.watchers.BinaryMessageWatcher
import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.rubegprotocol.watchers.MessageWatcher
import ru.obterel.rubegprotocol.watchers.ReconnectWatcher
import ru.obterel.rubegprotocol.watchers.TextMessageWatcher

class RubegProtocol private constructor() {

    /**
     * The private constructor makes this lazy instance the only one, so all callers share the same
     * hosts, token and watchers.
     */
    companion object { val sharedInstance: RubegProtocol by lazy { RubegProtocol() } }

    private var socket: RubegSocket? = null
    private var hosts: List<Host> = ArrayList()
    /**
     * Synchronized lists keep add and remove consistent across threads, but iterating still needs
     * a lock on the list itself, which each dispatch method below takes.
     */
    private val connectionWatchers = Collections.synchronizedList(ArrayList<ConnectionWatcher>())
    private val textMessageWatchers = Collections.synchronizedList(ArrayList<TextMessageWatcher>())
    private val binaryMessageWatchers = Collections.synchronizedList(ArrayList<BinaryMessageWatcher>())
    private val reconnectWatchers = Collections.synchronizedList(ArrayList<ReconnectWatcher>())

    private var connected = false
    /**
     * Grows on every reconnect and is reduced modulo hosts.size where it is used, e.g. with 3
     * hosts an index of 4 picks hosts[1].
     */
    private var currentHostIndex = 0
    private var currentToken: String? = null

    fun subscribe(watcher: TextMessageWatcher) { textMessageWatchers.add(watcher) }
    fun unsubscribe(watcher: TextMessageWatcher) { textMessageWatchers.remove(watcher) }
    fun subscribe(watcher: BinaryMessageWatcher) { binaryMessageWatchers.add(watcher) }
    fun unsubscribe(watcher: BinaryMessageWatcher) { binaryMessageWatchers.remove(watcher) }
    /**
     * Puts the same object into both lists, so it receives text and binary messages alike.
     */
    fun subscribe(watcher: MessageWatcher) {
        subscribe(watcher as TextMessageWatcher)
        subscribe(watcher as BinaryMessageWatcher)
    }
    fun unsubscribe(watcher: MessageWatcher) {
        unsubscribe(watcher as TextMessageWatcher)
        unsubscribe(watcher as BinaryMessageWatcher)
    }
    fun subscribe(watcher: ConnectionWatcher) { connectionWatchers.add(watcher) }
    fun unsubscribe(watcher: ConnectionWatcher) { connectionWatchers.remove(watcher) }
    fun subscribe(watcher: ReconnectWatcher) { reconnectWatchers.add(watcher) }
    fun unsubscribe(watcher: ReconnectWatcher) { reconnectWatchers.remove(watcher) }

    private fun onTextMessageReceived(message: String): Unit =
        synchronized(textMessageWatchers) { textMessageWatchers.forEach { it.onTextMessageReceived(message) } }

    private fun onBinaryMessageReceived(data: ByteArray): Unit =
        synchronized(binaryMessageWatchers) { binaryMessageWatchers.forEach { it.onBinaryMessageReceived(data) } }

    /**
     * Stores the flag before notifying, so a watcher that reads isConnected inside its callback
     * already sees the new state.
     */
    private fun onConnectionStateChanged(connectionEstablished: Boolean): Unit {
        connected = connectionEstablished
        synchronized(connectionWatchers) {
            connectionWatchers.forEach {
                when (connected) {
                    true -> it.onConnectionEstablished()
                    false -> it.onConnectionLost()
                }
            }
        }
    }

    // Switches to the next configured host in round-robin order
    private fun onReconnect() {
        ++currentHostIndex
        val currentHost = hosts[currentHostIndex % hosts.size]
        socket?.currentHost = currentHost
        println("### $currentHostIndex ${currentHost.address}")
        synchronized(reconnectWatchers) { reconnectWatchers.forEach { it.onReconnect() } }
    }

    val isStarted: Boolean get() = socket?.isStarted() ?: false
    /**
     * True only when the socket has reported a connection and a non-blank token is also set.
     */
    val isConnected: Boolean get() = connected && !token.isNullOrBlank()

    var token: String?
        get() = currentToken
        set(value) {
            // Pushes the token to a live socket; with no socket it is only kept here, and each
            // send passes it along explicitly.
            currentToken = value
            socket?.connectionToken = currentToken
        }

    fun send(message: String, onComplete: (Boolean) -> Unit) {
        // The empty-host check runs after start, so the socket may be opened even when the call
        // then completes with false.
        if (!isStarted) start()
        if (hosts.isEmpty()) return onComplete(false)
        val currentHost = hosts[currentHostIndex % hosts.size]
        socket?.currentHost = currentHost
        socket?.send(message, token, currentHost, onComplete)
    }

    fun send(message: ByteArray, onProgress: ((Int) -> Unit)? = null, onComplete: (Boolean) -> Unit) {
        if (!isStarted) start()
        if (hosts.isEmpty()) return onComplete(false)
        val currentHost = hosts[currentHostIndex % hosts.size]
        socket?.currentHost = currentHost
        socket?.send(message, token, currentHost, onProgress, onComplete)
    }

    fun configure(addresses: ArrayList<String>, port: Int) {
        // Hosts may change only while stopped, because a running socket keeps using its current
        // host.
        if (isStarted) throw IllegalStateException("It's required to stop protocol before configuring")
        if (addresses.isEmpty()) throw IllegalArgumentException("At least one ip address required")
        // Builds one Host per address, all with the same port, and restarts the rotation from the
        // first address.
        hosts = ArrayList(addresses.map { Host(it, port) })
        currentHostIndex = 0
    }

    fun start() {
        if (isStarted) return
        socket = RubegSocket()
        socket?.apply {
            // All listeners are attached before open, so events the socket raises once it opens
            // reach the watchers.
            setOnTextMessageReceivedListener(::onTextMessageReceived)
            setOnBinaryMessageReceivedListener(::onBinaryMessageReceived)
            setOnConnectionStateChangedListener(::onConnectionStateChanged)
            setOnReconnect(::onReconnect)
            open()
        }
    }

    fun stop() {
        // Here connected is reset directly rather than through onConnectionStateChanged, so
        // connection watchers get no notice of a stop. Because the socket is nulled first, the
        // token setter below only clears the stored value.
        socket?.close()
        socket = null
        connected = false
        token = null
    }

}
