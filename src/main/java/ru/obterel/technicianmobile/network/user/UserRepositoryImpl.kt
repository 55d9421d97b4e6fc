/*
 * Builds JSON command requests from the stored credentials, sends them over the protocol, and
 * handles the replies the protocol delivers as text messages. The instance subscribes itself when
 * built and unsubscribes in onDestroy, so onDestroy must be called to stop receiving messages.
 * Each reply is routed by the command name of the first item in its data array. Option lists
 * replace stored string values, and the objects list upserts the user's facility and notifies the
 * updated-object lambda. Start and end replies reach the UserEventsListener as a success flag.
 * Each listener is held in a single field, so setting one replaces the previous one.
 */
package ru.obterel.technicianmobile.network.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.dto.FacilityDTO
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.StringValue
import ru.obterel.technicianmobile.models.ValueType

class UserRepositoryImpl(
    private val protocol: RubegProtocol,
    private val database: TechnicianDatabase,
    private val credentials: Credentials
): UserRepository {
    /**
     * Called with the user facility reread from the database after an objects-list reply; while
     * null, the update is only stored.
     */
    private var onUserObjectUpdated: ((userObject: Facility) -> Unit)? = null
    /**
     * Receives the service time and start/end results; replies handled while it is null are
     * dropped.
     */
    private var userEventsListener: UserEventsListener? = null

    /**
     * Registers for incoming messages as soon as the object is built; onDestroy undoes this.
     */
    init {
        protocol.subscribe(this)
    }

    override fun setOnUserObjectUpdated(listener: (userObject: Facility) -> Unit) {
        onUserObjectUpdated = listener
    }

    override fun setUserEventsListener(listener: UserEventsListener) {
        userEventsListener = listener
    }

    /**
     * Loads every stored facility and returns the first one flagged as the user's object, or null
     * if none is.
     */
    override fun getUserObject(): Facility? {
        return database.objectDAO().getAll().firstOrNull { it.userObject }
    }

    /**
     * Each request carries the fixed \$c\$ tag, the user credentials, and a command name that the
     * reply dispatch in onTextMessageReceived matches against. The full JSON is sent, while only a
     * password-free copy is logged.
     */
    override fun sendResultOptionsRequest(complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "getsprezto")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        val json = data.toString()
        logRequest(data)
        // complete goes straight to the protocol; the reply itself is processed later in
        // onTextMessageReceived.
        protocol.send(json, complete)
    }

    override fun sendRemarksOptionsRequest(complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "getspzamech")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    override fun sendObjectsListRequest(complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "getobjectsobsl")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    /**
     * objectId is sent as number; a reply with command lanch is reported through onLunchResponse.
     */
    override fun sendLunchRequest(objectId: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "lanch")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    override fun sendEndLunchRequest(objectId: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "lanchend")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    /**
     * time goes out as min and reasons as pri; sendExchangeRequest builds the same shape with
     * command obmen.
     */
    override fun sendOfficeRequest(objectId: String, time: Int, reasons: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "office")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        data.addProperty("min", time)
        data.addProperty("pri", reasons)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    override fun sendEndOfficeRequest(objectId: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "officeend")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    override fun sendExchangeRequest(objectId: String, time: Int, reasons: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "obmen")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        data.addProperty("min", time)
        data.addProperty("pri", reasons)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    override fun sendEndExchangeRequest(objectId: String, complete: (Boolean) -> Unit) {
        val data = JsonObject()
        data.addProperty("\$c\$", "mobiltech")
        data.addProperty("command", "obmenend")
        data.addProperty("user", credentials.username)
        data.addProperty("password", credentials.password)
        data.addProperty("number", objectId)
        val json = data.toString()
        logRequest(data)
        protocol.send(json, complete)
    }

    // Prints the request without the password
    private fun logRequest(data: JsonObject) {
        // Copies the entries into a new object, so the password is left out of the log without
        // changing the request that is sent.
        val logged = JsonObject()
        for ((key, value) in data.entrySet()) {
            if (key != "password") {
                logged.add(key, value)
            }
        }
        println("Request: $logged")
    }

    /**
     * Expects a JSON object whose data array holds the reply. Only the first item is read, an
     * empty array is ignored, and a missing or unknown command does nothing. Input that is not
     * JSON, or not an object, makes the parse or asJsonObject throw. For example,
     * {"data":[{"command":"lanch","rez":"ok"}]} goes to handleLanchCommand and reports true.
     */
    override fun onTextMessageReceived(message: String) {
        val data = JsonParser().parse(message).asJsonObject

        if (data.has("data")) {
            val items = data.get("data").asJsonArray
            if (items.count() == 0) {
                return
            }
            val item = items.get(0).asJsonObject

            if (item.has("command")) {
                val command = item.get("command").asString

                when (command) {
                    "getsprezto" -> handleGetSpreztoCommand(item)
                    "getspzamech" -> handleGetSpzamechCommand(item)
                    "getobjectsobsl" -> handleGetObjectsObslCommand(item)
                    "lanch" -> handleLanchCommand(item)
                    "lanchend" -> handleLanchEndCommand(item)
                    "office" -> handleOfficeCommand(item)
                    "officeend" -> handleOfficeEndCommand(item)
                    "obmen" -> handleObmenCommand(item)
                    "obmenend" -> handleObmenEndCommand(item)
                }

            }
        }
    }

    /**
     * After this the protocol no longer delivers messages here; the listeners stay set.
     */
    override fun onDestroy() {
        protocol.unsubscribe(this)
    }

    /**
     * Replaces all stored RESULT values with the strings in the item's data array. Delete runs
     * before insert, so old options do not remain. An empty array leaves none stored, while a
     * missing data key keeps the old ones.
     */
    private fun handleGetSpreztoCommand(item: JsonObject) {
        if (!item.has("data"))
            return
        val resultOptions = item.get("data").asJsonArray.map {
            StringValue(type = ValueType.RESULT, value = it.asString)
        }
        database.stringValueDAO().deleteAllByType(ValueType.RESULT)
        database.stringValueDAO().insertAll(resultOptions)
    }

    /**
     * Same replace-all as for the result options, applied to REMARK values.
     */
    private fun handleGetSpzamechCommand(item: JsonObject) {
        if (!item.has("data"))
            return
        val remarkOptions = item.get("data").asJsonArray.map {
            StringValue(type = ValueType.REMARK, value = it.asString)
        }
        database.stringValueDAO().deleteAllByType(ValueType.REMARK)
        database.stringValueDAO().insertAll(remarkOptions)
    }

    /**
     * Parses the data array into FacilityDTO objects and keeps only the first one whose userObject
     * is "1". If none is flagged, nothing is stored or reported.
     */
    private fun handleGetObjectsObslCommand(item: JsonObject) {
        if (!item.has("data"))
            return
        val objects = item.get("data").asJsonArray
        val json = objects.toString()

        val listType = object : TypeToken<ArrayList<FacilityDTO>>() {}.type
        val dtos: ArrayList<FacilityDTO> = Gson().fromJson(json, listType)

        val objectDTO = dtos.filter { it.userObject == "1" }.firstOrNull() ?: return
        val newObject = Facility.fromDTO(objectDTO)
        database.objectDAO().upsertObject(newObject)

        // Rereads the database rather than passing newObject, so the callback gets whatever
        // getUserObject finds first.
        getUserObject()?.let {
            onUserObjectUpdated?.invoke(it)
        }

        // A missing or malformed time gives null, and then no service time is reported.
        val serviceTime = objectDTO.time?.let {
            parseTimeString(it)
        }

        // Service time is reported only while the facility is on service; for example, time
        // "01:30:00" reports 5400.
        if (newObject.onService && serviceTime != null) {
            userEventsListener?.onServiceTimeReceived(serviceTime)
        }
    }

    /**
     * Only the exact rez value "ok" counts as success. Any other value reports false, and a reply
     * without rez reports nothing. The five handlers below follow the same rule.
     */
    private fun handleLanchCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onLunchResponse(rez == "ok")
        }
    }

    private fun handleLanchEndCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onLunchEndResponse(rez == "ok")
        }
    }

    private fun handleOfficeCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onOfficeResponse(rez == "ok")
        }
    }

    private fun handleOfficeEndCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onOfficeEndResponse(rez == "ok")
        }
    }

    private fun handleObmenCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onExchangeResponse(rez == "ok")
        }
    }

    private fun handleObmenEndCommand(item: JsonObject) {
        if (item.has("rez")) {
            val rez = item.get("rez").asString

            userEventsListener?.onExchangeEndResponse(rez == "ok")
        }
    }

    // Converts "H:M:S" into seconds, or null if the string is malformed
    private fun parseTimeString(source: String): Int? {
        // Example: "0:02:05" gives 0*3600 + 2*60 + 5 = 125. "1:30" has only two parts and "a:0:0"
        // has a non-number, so both give null.
        val parts = source.split(":").map { it.toIntOrNull() }

        return if (parts.size == 3 && parts.all { it != null})
            parts[0]!! * 3600 + parts[1]!! * 60 + parts[2]!!
        else
            null
    }
}
