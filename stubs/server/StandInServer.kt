/*
 * Stand-in for the monitoring server the app talks to, which cannot be had here. It listens on
 * 127.0.0.1 (UDP), speaks the project's own wire format through ru.obterel.rubegprotocol.packets
 * and answers the app's "reg", file and "mobiltech" commands from stubs/server/data.json (two
 * users, their objects, tasks, requests, schedule, files). Changes live in memory for one run.
 * Start: main(port [data file]); in tests: StandInServer().start(0) returns the bound port.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.IncomingTransmission
import ru.obterel.rubegprotocol.ProtocolConstants
import ru.obterel.rubegprotocol.packets.ContentType
import ru.obterel.rubegprotocol.packets.HeadersBuilder
import ru.obterel.rubegprotocol.packets.Packet

/**
 * Two daemon threads share the per-address Client records, and each touches them inside
 * synchronized on the server: the receive thread decodes each datagram and passes it to onPacket,
 * and the timer thread wakes every ProtocolConstants.sleepInterval to send an empty "mobiltech"
 * keepalive to a logged-in client heard within 30 s whose last data was sent 5 s or more ago, then
 * calls pump. Outgoing messages are cut into packets and queued per client. pump moves queued
 * packets into an in-flight window, resends those whose retransmit interval has passed, and drops
 * those that reached the attempt limit; acknowledgements remove packets from that window. Incoming
 * STRING and BINARY packets are acknowledged and reassembled by message number, and each message
 * number is handled once. Text is parsed as JSON and handled by its "$c$" command once the user
 * name and password match a user. Binary data is stored under the path named by the client's
 * earlier "sendfile".
 */
const val DATA_FILE = "stubs/server/data.json"
private const val KEEPALIVE_INTERVAL = 5_000L
private const val CLIENT_SILENCE_LIMIT = 30_000L

class StandInServer(dataFile: File = File(DATA_FILE)) {
    /** The data file's tree, changed by the commands; read it inside synchronized(server). */
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    /** Every text message received, in order. */
    val received: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Stored files by server path, e.g. "photo\remote\x.jpg". */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()

    private val clients = HashMap<SocketAddress, Client>()
    private var socket: DatagramSocket? = null

    init {
        for ((path, content) in data.getAsJsonObject("files").entrySet()) {
            files[path] = Base64.getDecoder().decode(content.asString)
        }
    }

    /** Binds 127.0.0.1:[port] (0 = a free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))
        this.socket = socket
        thread(isDaemon = true, name = "StandInServerReceive") { receiveLoop(socket) }
        thread(isDaemon = true, name = "StandInServerTimer") { timerLoop(socket) }
        return socket.localPort
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private class Sent(val packet: Packet) {
        var time = 0L
        var attempts = 0
    }

    private class Client(val address: SocketAddress) {
        var user: JsonObject? = null
        var tid: String? = null
        var upload: String? = null
        var download: String? = null
        var messages = 0L
        var heard = 0L
        var lastData = 0L
        val incoming = HashMap<Long, IncomingTransmission>()
        val handled = HashSet<Long>()
        val queue = ArrayDeque<Sent>()
        val inFlight = ArrayList<Sent>()
    }

    private fun receiveLoop(socket: DatagramSocket) {
        val buffer = ByteArray(1536)
        while (!socket.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(datagram)
            } catch (exception: IOException) {
                break
            }
            val packet = Packet.decode(buffer.copyOf(datagram.length)) ?: continue
            try {
                synchronized(this) {
                    onPacket(clients.getOrPut(datagram.socketAddress) { Client(datagram.socketAddress) }, packet)
                }
            } catch (exception: RuntimeException) {
                exception.printStackTrace()
            }
        }
    }

    private fun timerLoop(socket: DatagramSocket) {
        while (!socket.isClosed) {
            Thread.sleep(ProtocolConstants.sleepInterval)
            synchronized(this) {
                val now = System.currentTimeMillis()
                for (client in clients.values) {
                    // Any data message keeps the client on this host; an empty one is ignored by the app
                    if (client.user != null && client.heard + CLIENT_SILENCE_LIMIT > now &&
                        client.lastData + KEEPALIVE_INTERVAL <= now
                    ) {
                        sendText(client, json("mobiltech") { add("data", JsonArray()) })
                    }
                    pump(client)
                }
            }
        }
    }

    private fun onPacket(client: Client, packet: Packet) {
        client.heard = System.currentTimeMillis()
        val headers = packet.headers
        when (headers.contentType) {
            ContentType.ACKNOWLEDGEMENT -> client.inFlight.removeAll { packet.isAcknowledgementOf(it.packet) }
            ContentType.STRING, ContentType.BINARY -> {
                transmit(client, Packet.createAcknowledgement(packet))
                if (headers.messageNumber in client.handled) return
                val transmission = client.incoming.getOrPut(headers.messageNumber) { IncomingTransmission() }
                transmission.addPacket(packet)
                val bytes = transmission.data ?: return
                client.incoming.remove(headers.messageNumber)
                client.handled.add(headers.messageNumber)
                if (headers.contentType == ContentType.STRING) {
                    onText(client, bytes.toString(Charsets.UTF_8))
                } else {
                    client.upload?.let { files[it] = bytes }
                    client.upload = null
                }
            }
            else -> {}
        }
        pump(client)
    }

    // Splits a message into packets of at most 962 bytes under the client's next message number
    private fun send(client: Client, bytes: ByteArray, type: ContentType) {
        val number = ++client.messages
        val size = ProtocolConstants.packetSize
        val count = (bytes.size + size - 1) / size
        for (index in 0 until count) {
            val shift = index * size
            val part = bytes.copyOfRange(shift, minOf(shift + size, bytes.size))
            val headers = HeadersBuilder()
                .setMessageNumber(number)
                .setMessageSize(bytes.size)
                .setPacketsCount(count)
                .setPacketNumber(index + 1)
                .setPacketSize(part.size)
                .setShift(shift)
                .setToken(client.tid)
                .build(type)
            client.queue.add(Sent(Packet(headers, part)))
        }
        client.lastData = System.currentTimeMillis()
        pump(client)
    }

    private fun sendText(client: Client, message: JsonObject) =
        send(client, message.toString().toByteArray(Charsets.UTF_8), ContentType.STRING)

    // Retransmits unacknowledged packets, gives up after the last attempt, fills the window
    private fun pump(client: Client) {
        val now = System.currentTimeMillis()
        val due = client.inFlight.filter { it.time + ProtocolConstants.retransmitInterval <= now }
        client.inFlight.removeAll(due.filter { it.attempts >= ProtocolConstants.maxAttemptsCount })
        for (sent in client.inFlight) if (sent in due) transmit(client, sent)
        while (client.inFlight.size < ProtocolConstants.congestionWindowSize) {
            val sent = client.queue.poll() ?: break
            client.inFlight.add(sent)
            transmit(client, sent)
        }
    }

    private fun transmit(client: Client, sent: Sent) {
        sent.time = System.currentTimeMillis()
        ++sent.attempts
        transmit(client, sent.packet)
    }

    private fun transmit(client: Client, packet: Packet) {
        val bytes = packet.encode()
        try {
            socket?.send(DatagramPacket(bytes, bytes.size, client.address))
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.list(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }

    private fun json(command: String, fill: JsonObject.() -> Unit = {}) =
        JsonObject().apply { addProperty("\$c\$", command); fill() }

    private fun reply(client: Client, command: String, fill: JsonObject.() -> Unit = {}) {
        val item = JsonObject().apply { addProperty("command", command); fill() }
        sendText(client, json("mobiltech") { add("data", JsonArray().apply { add(item) }) })
    }

    private fun objects() = data.list("objects").map { it.asJsonObject }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun path(name: String?) = name?.replace('/', '\\')

    // The user who has the object on service, while its time lasts
    private fun servicedBy(facility: JsonObject): String? =
        facility.str("by")?.takeIf { (facility.str("end")?.toLong() ?: 0) > System.currentTimeMillis() }

    private fun timeLeft(facility: JsonObject): String {
        val seconds = (facility.str("end")!!.toLong() - System.currentTimeMillis()) / 1000
        return "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    private fun facilityOf(facility: JsonObject, user: JsonObject) = JsonObject().apply {
        for (key in listOf("number", "name", "address", "inn", "innisp", "instr", "otvl", "min")) {
            facility[key]?.let { add(key, it) }
        }
        val onService = servicedBy(facility) != null
        addProperty("obsl", if (onService) "1" else "0")
        addProperty("my", if (facility.str("number") == user.str("object")) "1" else "0")
        if (onService) {
            addProperty("timeo", timeLeft(facility))
            facility.str("obslmy")?.let { addProperty("obslmy", it) }
        }
    }

    // A task, request or schedule entry of the user, with its object's name, address and people
    private fun userItems(kind: String, user: JsonObject) =
        data.list(kind).map { it.asJsonObject }.filter { it.str("user") == user.str("user") && !it.has("otkaz") }

    private fun described(item: JsonObject, nameKey: String, user: JsonObject) = item.deepCopy().apply {
        val facility = objects().first { it.str("number") == item.str("number") }
        addProperty(nameKey, facility.str("name"))
        addProperty("address", facility.str("address"))
        facility["otvl"]?.let { add("otvl", it) }
        if (nameKey == "name") addProperty("teh", user.str("name"))
        remove("user")
    }

    private fun onText(client: Client, text: String) {
        val message = try {
            JsonParser.parseString(text).asJsonObject
        } catch (exception: Exception) {
            return
        }
        received.add(message)
        val command = message.str("\$c\$")
        println("stand-in server <- $command ${message.str("command") ?: ""} from ${client.address}")
        val users = data.list("users").map { it.asJsonObject }
        if (command == "reg") {
            val user = users.firstOrNull {
                it.str("user") == message.str("username") && it.str("password") == message.str("password")
            }
            client.user = user
            client.tid = user?.let { UUID.randomUUID().toString() }
            sendText(client, if (user == null) json("accessdenied") else json("regok") { addProperty("tid", client.tid) })
            return
        }
        val user = users.firstOrNull {
            it.str("user") == message.str("user") && it.str("password") == message.str("password")
        } ?: return
        when (command) {
            "mobiltech" -> onCommand(client, user, message)
            "sendfile" -> {
                if (client.user == null) return sendText(client, json("startrecivefileerror2"))
                client.upload = path(message.str("nameinserv")) ?: return
                sendText(client, json("startrecivefile"))
            }
            "filetoserver" -> {
                val target = path(message.str("nameinserv")) ?: return
                files[target] = files.remove(path(message.str("name")) ?: return) ?: return
                sendText(client, json("filetoserverok") { addProperty("name", message.str("nameinserv")) })
            }
            "getfileinserver" -> {
                val name = path(message.str("nameinserv"))?.takeIf { it in files } ?: return
                client.download = name
                sendText(client, json("sendfile") {
                    addProperty("name", message.str("name"))
                    addProperty("nameinserv", name)
                })
            }
            "startrecivefile" -> {
                val bytes = client.download?.let { files[it] } ?: return
                client.download = null
                send(client, bytes, ContentType.BINARY)
            }
        }
    }

    private fun onCommand(client: Client, user: JsonObject, message: JsonObject) {
        val login = user.str("user")
        val command = message.str("command") ?: return
        val number = message.str("number") ?: message.str("numberobj")
        val facility = objects().firstOrNull { it.str("number") == number }
        val own = facility?.takeIf { number == user.str("object") }
        val modes = mapOf("lanch" to "0", "office" to "1", "obmen" to "2")
        val now = System.currentTimeMillis()
        when (command) {
            "getobjectsobsl" -> reply(client, command) {
                add("data", array(objects()
                    .filter { servicedBy(it) == login || it.str("number") == user.str("object") }
                    .map { facilityOf(it, user) }))
            }
            "geteventseobsl" -> if (facility != null) reply(client, "eventseobsl") {
                add("event", facility.list("events"))
                add("main", JsonObject().apply {
                    addProperty("number", number)
                    if (servicedBy(facility) != null) addProperty("timeo", timeLeft(facility))
                })
            }
            "getc3kartobsl" -> if (facility != null) reply(client, "c3kartobsl") {
                addProperty("number", number)
                add("data", facility.list("equipment"))
            }
            "getlistphotos", "getlistmaps" -> if (facility != null) reply(client, command.removePrefix("get")) {
                addProperty("number", number!!.toInt())
                add("data", facility.list(if (command == "getlistmaps") "maps" else "photos"))
            }
            "getporuch" -> reply(client, command) {
                add("data", array(userItems("tasks", user).map { described(it, "object", user) }))
            }
            "getzayavki" -> reply(client, command) {
                add("data", array(userItems("requests", user).map { described(it, "object", user) }))
            }
            "getgrapto" -> reply(client, command) {
                add("data", array(userItems("schedule", user).map { described(it, "name", user) }))
            }
            "getsprezto" -> reply(client, command) { add("data", data.list("results")) }
            "getspzamech" -> reply(client, command) { add("data", data.list("remarks")) }
            "pporuch", "otporuch", "rporuch" -> {
                val task = userItems("tasks", user).firstOrNull { it.str("n_abs") == message.str("n_abs") }
                when (command) {
                    "pporuch" -> task?.addProperty("poluch", SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date()))
                    "otporuch" -> task?.addProperty("otkaz", message.str("pri") ?: "")
                    else -> task?.addProperty("rez", message.str("rezpor") ?: "")
                }
                reply(client, command) { addProperty("rez", if (task != null) "ok" else "error") }
            }
            "pzayavka", "rzayavka" -> {
                val request = userItems("requests", user).firstOrNull { it.str("n_abs") == message.str("n_abs") }
                if (command == "pzayavka") {
                    request?.addProperty("sttech", (request.str("sttech")!!.toInt() or 1).toString())
                } else {
                    request?.addProperty("rez", message.str("rezzay") ?: "")
                }
                reply(client, command) { addProperty("rez", if (request != null) "ok" else "error") }
            }
            "beginobslporuch", "beginobslzay", "beginobslto" -> {
                val seconds = message.str("minute")?.toLongOrNull()
                val by = facility?.let { servicedBy(it) }
                if (facility == null || own != null || seconds == null || seconds <= 0 || (by != null && by != login)) {
                    return reply(client, "timedenided")
                }
                // A begin re-sent while the object is on service adds its time (prolong)
                val from = if (by == login) facility.str("end")!!.toLong() else now
                facility.addProperty("by", login)
                facility.addProperty("end", from + seconds * 1000)
                facility.addProperty("tobsl", message.str("tobsl"))
                reply(client, command)
            }
            "endobsl" -> if (facility != null && servicedBy(facility) == login) {
                facility.remove("by")
                facility.remove("end")
                facility.add("lastend", message.deepCopy().apply { remove("password") })
                reply(client, if (message["instrok"]?.asInt == 1) "endinstr" else "endobslp")
            }
            "lanch", "office", "obmen" -> {
                val minutes = if (command == "lanch") data["lunchmin"].asLong else message["min"]?.asLong
                val done = own != null && minutes != null && minutes > 0
                if (done) {
                    own!!.addProperty("by", login)
                    own.addProperty("end", now + minutes!! * 60_000)
                    own.addProperty("obslmy", modes[command])
                    own.addProperty("pri", message.str("pri"))
                }
                reply(client, command) { addProperty("rez", if (done) "ok" else "error") }
            }
            "lanchend", "officeend", "obmenend" -> {
                val done = own != null && servicedBy(own) == login && own.str("obslmy") == modes[command.removeSuffix("end")]
                if (done) own!!.remove("end")
                reply(client, command) { addProperty("rez", if (done) "ok" else "error") }
            }
            "adddescription" -> {
                val names = message.str("filename").orEmpty().split(',').mapNotNull { path(it.trim()) }.filter { it.isNotEmpty() }
                val done = facility != null && names.isNotEmpty() && names.all { it in files }
                if (done) for (name in names) facility!!.list("photos").add(JsonObject().apply {
                    addProperty("file", name.removePrefix("photo\\"))
                    addProperty("desc", message.str("desc"))
                    add("zam", message["zam"])
                })
                reply(client, command) { addProperty("result", if (done) "ok" else "error") }
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(File(args.getOrNull(1) ?: DATA_FILE))
    val port = server.start(args.getOrNull(0)?.toInt() ?: 9000)
    println("Stand-in monitoring server on 127.0.0.1:$port")
    Thread.currentThread().join()
}
