/*
 * Keeps per-object data in the local database in step with the server over the Rubeg protocol.
 * Send methods build JSON commands with the stored credentials, log them with the password masked,
 * and hand them to the protocol. The server's replies come back through onTextMessageReceived,
 * which dispatches on the command of the first data element. For objects, responsible entries,
 * events and equipment it replaces the affected rows and stamps an update time; for photos and
 * maps it replaces the rows only. It then notifies the registered listener with a fresh read. Get
 * methods only read the database, pairing lists with the stored update time or -1. The constructor
 * subscribes to the protocol, and onDestroy unsubscribes.
 */
package ru.obterel.technicianmobile.network.objects

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.dto.EquipmentDTO
import ru.obterel.technicianmobile.dto.FacilityDTO
import ru.obterel.technicianmobile.dto.RemoteFileDTO
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Equipment
import ru.obterel.technicianmobile.models.Event
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.FileType
import ru.obterel.technicianmobile.models.RemoteFile
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.models.UpdateTime
import ru.obterel.technicianmobile.models.ValueType

/**
 * Entity names that key the update-time rows. The key holds no object id, so an event refresh for
 * one object changes the time that getEventListByObjectId reports for every object.
 */
private const val dbObjectEntityName: String = "object"
private const val dbResponsibleEntityName: String = "responsible"
private const val dbEventEntityName: String = "event"
private const val dbEquipmentEntityName: String = "equipment"

/**
 * Implements TextMessageWatcher both directly and through ObjectsRepository; a single
 * onTextMessageReceived serves both.
 */
class ObjectsRepositoryImpl(
    private val protocol: RubegProtocol,
    private val database: TechnicianDatabase,
    private val credentials: Credentials
) : ObjectsRepository, TextMessageWatcher {
    /**
     * One listener per event. Each setter replaces the previous listener, and while a listener is
     * null its replies are still stored but nobody is told.
     */
    private var onPhotosListReceived: ((List<RemoteFile>) -> Unit)? = null
    private var onMapsListReceived: ((List<RemoteFile>) -> Unit)? = null
    private var onObjectListUpdated: ((DataWrapper<List<Facility>>) -> Unit)? = null
    private var onResponsibleListUpdated: ((DataWrapper<List<Responsible>>) -> Unit)? = null
    private var onEventListUpdated: ((DataWrapper<List<Event>>) -> Unit)? = null
    private var onEquipmentListUpdated: ((DataWrapper<List<Equipment>>) -> Unit)? = null
    private var objectEventsListener: ObjectEventsListener? = null

    init {
        // Subscribes as soon as it is built, so replies are handled even before any listener is
        // set.
        protocol.subscribe(this)
    }

    override fun setOnPhotosListReceiveListener(listener: (List<RemoteFile>) -> Unit) {
        this.onPhotosListReceived = listener
    }

    override fun setOnMapsListReceiveListener(listener: (List<RemoteFile>) -> Unit) {
        this.onMapsListReceived = listener
    }

    override fun setOnObjectListUpdated(listener: (DataWrapper<List<Facility>>) -> Unit) {
        this.onObjectListUpdated = listener
    }

    override fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit) {
        this.onResponsibleListUpdated = listener
    }

    override fun setOnEventListUpdated(listener: (DataWrapper<List<Event>>) -> Unit) {
        this.onEventListUpdated = listener
    }

    override fun setOnEquipmentListUpdated(listener: (DataWrapper<List<Equipment>>) -> Unit) {
        this.onEquipmentListUpdated = listener
    }

    override fun setOnObjectEventsListener(listener: ObjectEventsListener) {
        this.objectEventsListener = listener
    }

    /**
     * Photos and maps share one table and are told apart by FileType.
     */
    override fun getPhotosList(objectId: String): List<RemoteFile> {
        return this.database.remoteFileDAO().getByObjectId(objectId, FileType.PHOTO)
    }

    override fun getMapsList(objectId: String): List<RemoteFile> {
        return this.database.remoteFileDAO().getByObjectId(objectId, FileType.MAP)
    }

    /**
     * Selectable results come from stored string values of type RESULT; only their text is
     * returned.
     */
    override fun getResultOptions(): List<String> {
        return this.database.stringValueDAO().getAllByType(ValueType.RESULT).map {
            it.value
        }
    }

    override fun getRemarkOptions(): List<String> {
        return this.database.stringValueDAO().getAllByType(ValueType.REMARK).map {
            it.value
        }
    }

    /**
     * updateTime is -1 when the object list has never been stored.
     */
    override fun getObjectList(): DataWrapper<List<Facility>> {
        val facilities = this.database.objectDAO().getAll()
        val updateTime = this.database.updateTimeDAO().getByEntityName(dbObjectEntityName)?.time ?: -1
        return DataWrapper<List<Facility>>(updateTime, facilities)
    }

    /**
     * Sends the string unchanged: no credentials are added and nothing is logged.
     */
    override fun makeRequest(request: String, complete: (Boolean) -> Unit) {
        this.protocol.send(request, complete)
    }

    override fun getServiceMeta(objectId: String): ServiceMeta? {
        return this.database.serviceMetaDAO().getByObjectId(objectId)
    }

    /**
     * Reads the entries for one object but pairs them with the responsible timestamp, which is
     * keyed by entity name only.
     */
    override fun getResponsibleListByObjectId(objectId: String): DataWrapper<List<Responsible>> {
        val responsible = this.database.responsibleDAO().getAllByObjectId(objectId)
        val updateTime = this.database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)?.time ?: -1
        return DataWrapper<List<Responsible>>(updateTime, responsible)
    }

    /**
     * Unfiltered variant, used to notify listeners after the object-list reply rewrites the table.
     */
    private fun getResponsibleList(): DataWrapper<List<Responsible>> {
        val responsible = this.database.responsibleDAO().getAll()
        val updateTime = this.database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)?.time ?: -1
        return DataWrapper<List<Responsible>>(updateTime, responsible)
    }

    override fun getEventListByObjectId(objectId: String): DataWrapper<List<Event>> {
        val events = this.database.eventDAO().getAllByObjectId(objectId)
        val updateTime = this.database.updateTimeDAO().getByEntityName(dbEventEntityName)?.time ?: -1
        return DataWrapper<List<Event>>(updateTime, events)
    }

    override fun getEquipmentListByObjectId(objectId: String): DataWrapper<List<Equipment>> {
        val equipment = this.database.equipmentDAO().getAllByObjectId(objectId)
        val updateTime = this.database.updateTimeDAO().getByEntityName(dbEquipmentEntityName)?.time ?: -1
        return DataWrapper<List<Equipment>>(updateTime, equipment)
    }

    /**
     * Logs a separate copy, so the request being sent keeps its real password. Only a key named
     * exactly "password" is masked; other values are kept as they are.
     */
    private fun logRequest(request: JsonObject) {
        // The password is masked so that it does not end up in the log
        val loggedRequest = JsonObject()
        for ((key, value) in request.entrySet()) {
            loggedRequest.add(key, if (key == "password") JsonPrimitive("***") else value)
        }
        println("Request: $loggedRequest")
    }

    /**
     * onTextMessageReceived stores objects and their responsible entries only from messages whose
     * command is "getobjectsobsl".
     */
    override fun sendObjectsListRequest(complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getobjectsobsl")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }
        val requestJson = request.toString()
        logRequest(request)
        // complete reports only whether the protocol sent the message, and the same holds for
        // every send method below.
        this.protocol.send(requestJson, complete)
    }

    /**
     * Event data is stored only from replies whose command is "eventseobsl"; those replies can
     * also carry the service time.
     */
    override fun sendEventsListRequest(objectId: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "geteventseobsl")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("numberobj", objectId)
            addProperty("count", "0")
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * Equipment is stored only from replies with command "c3kartobsl" and a "number" naming the
     * object.
     */
    override fun sendEquipmentListRequest(objectId: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getc3kartobsl")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("numberobj", objectId)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * The flags are encoded differently. remarksProvided becomes the string "1" or "0", briefing
     * becomes the JSON number 1 or 0, and "instr" and "instrtime" always go out as "0" and an
     * empty string. For remarksProvided true and briefing false, the body holds "zamy":"1" and
     * "instrok":0.
     */
    override fun sendEndServiceRequest(objectId: String, result: String, remarksProvided: Boolean, remarks: String, briefing: Boolean, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "endobsl")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("number", objectId)
            addProperty("zamy", if (remarksProvided) "1" else "0")
            addProperty("zam", remarks)
            addProperty("instr", "0")
            addProperty("instrtime", "")
            addProperty("instrok", if (briefing) 1 else 0)
            addProperty("rez", result)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * This class has no branch for a "rzayavka" reply; RequestsRepositoryImpl sends the same
     * command and does handle it.
     */
    override fun sendRequestResult(requestId: String, result: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "rzayavka")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", requestId)
            addProperty("rezzay", result)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * No reply to "rporuch" is handled here, so complete is the only feedback.
     */
    override fun sendTaskResult(taskId: String, result: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "rporuch")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", taskId)
            addProperty("rezpor", result)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * The resulting list is stored from messages with command "listmaps".
     */
    override fun sendMapsListRequest(objectId: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getlistmaps")
            addProperty("numberobj", objectId)
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * The resulting list is stored from messages with command "listphotos".
     */
    override fun sendPhotosListRequest(objectId: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getlistphotos")
            addProperty("numberobj", objectId)
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }
        val requestJson = request.toString()
        logRequest(request)
        this.protocol.send(requestJson, complete)
    }

    /**
     * Expects an envelope whose "data" array holds the reply as its first element; later elements
     * are ignored. A missing "data", an empty array or a missing "command" ends handling silently.
     * For {"data":[{"command":"endinstr"}]}, the "endinstr" branch calls onEndBriefingResponse.
     */
    override fun onTextMessageReceived(message: String) {
        val json = JsonParser().parse(message).asJsonObject
        if (!json.has("data")) {
            return
        }
        val dataArray = json.get("data").asJsonArray
        if (dataArray.count() == 0) {
            return
        }
        val data = dataArray[0].asJsonObject
        if (!data.has("command")) {
            return
        }
        val command = data["command"].asString
        when (command) {
            "getobjectsobsl" -> {
                if (!data.has("data")) {
                    return
                }
                // The nested array is turned back into a string so that Gson can map it to
                // FacilityDTO objects.
                val dataJson = data["data"].asJsonArray.toString()
                val token = object : TypeToken<ArrayList<FacilityDTO>>() {}.type
                val objects = Gson().fromJson<ArrayList<FacilityDTO>>(dataJson, token)
                val responsible = arrayListOf<Responsible>()
                for (facility in objects) {
                    // A facility without responsible entries contributes nothing instead of
                    // failing.
                    val facilityResponsible = facility.responsible ?: arrayListOf()
                    for (item in facilityResponsible) {
                        val value = Responsible(
                                objectId = facility.id,
                                name = item.name,
                                position = item.position,
                                homePhone = item.homePhone,
                                workPhone = item.workPhone,
                                mobilePhone = item.mobilePhone
                        )
                        responsible.add(value)
                    }
                }
                // Only objects with at least one responsible entry in this reply get their stored
                // entries replaced. An object sent with none keeps what was stored for it before.
                val facilityIds = responsible.map {
                    it.objectId
                }.distinct()
                this.database.responsibleDAO().deleteAllByObjectsId(facilityIds)
                this.database.responsibleDAO().insertAll(responsible)
                // The timestamp is the local clock when the reply is stored, not a server time.
                val responsibleUpdateTime = UpdateTime(dbResponsibleEntityName, System.currentTimeMillis())
                this.database.updateTimeDAO().insert(responsibleUpdateTime)
                // Listeners get the whole responsible table, and they hear about it before the
                // object list is rewritten.
                onResponsibleListUpdated?.invoke(this.getResponsibleList())
                val facilities = objects.map {
                    Facility.fromDTO(it)
                }
                // Unlike responsible entries, the object table is replaced completely, so objects
                // missing from the reply disappear.
                this.database.objectDAO().deleteAll()
                this.database.objectDAO().insertAll(facilities)
                val objectUpdateTime = UpdateTime(dbObjectEntityName, System.currentTimeMillis())
                this.database.updateTimeDAO().insert(objectUpdateTime)
                onObjectListUpdated?.invoke(this.getObjectList())
            }
            "eventseobsl" -> {
                // Defaults to empty, so a reply with a main number but no "event" array clears the
                // stored events of that object.
                var eventList: List<Event> = listOf()
                if (data.has("event")) {
                    val eventListJson = data["event"].asJsonArray.toString()
                    val token = object : TypeToken<ArrayList<Event>>() {}.type
                    eventList = Gson().fromJson<ArrayList<Event>>(eventListJson, token)
                }
                // Without "main", nothing is stored and no service time is reported, even if
                // events were parsed.
                if (!data.has("main")) {
                    return
                }
                val main = data["main"].asJsonObject
                // Storage depends on "number", but the service time below is still read when
                // "number" is absent.
                if (main.has("number")) {
                    val objectId = main["number"].asString
                    // Each parsed event is copied with objectId taken from main.number, whatever
                    // the array item held.
                    val events = eventList.map {
                        Event(
                                id = it.id,
                                objectId = objectId,
                                time = it.time,
                                type = it.type,
                                description = it.description
                        )
                    }
                    // Replaces all events of this object, then stamps the shared event time.
                    this.database.eventDAO().deleteAllByObjectId(objectId)
                    this.database.eventDAO().insertAll(events)
                    val updateTime = UpdateTime(dbEventEntityName, System.currentTimeMillis())
                    this.database.updateTimeDAO().insert(updateTime)
                    onEventListUpdated?.invoke(this.getEventListByObjectId(objectId))
                }
                // The service time is optional; if it is absent, handling ends after the events
                // were stored.
                if (!main.has("timeo")) {
                    return
                }
                // "hh:mm:ss" is converted to seconds
                val interventionServiceTimeString = main["timeo"].asString
                val timeComponents = interventionServiceTimeString.split(":").map {
                    it.toIntOrNull()
                }
                // Anything other than exactly three integer parts is ignored. "1:30" has two parts
                // and "aa:00:00" yields a null, so no callback fires for either.
                if (timeComponents.size != 3 || timeComponents.any { it == null }) {
                    return
                }
                // Example: "01:30:05" gives 1*3600 + 30*60 + 5 = 5405 seconds. The null checks
                // above make the non-null assertions hold.
                val interventionServiceTime = timeComponents[0]!! * 3600 + timeComponents[1]!! * 60 + timeComponents[2]!!
                this.objectEventsListener?.onServiceTimeReceived(interventionServiceTime)
            }
            "c3kartobsl" -> {
                if (!data.has("data")) {
                    return
                }
                // The equipment array is parsed before the object number is checked, so without
                // "number" the parsed list is discarded.
                val dataJson = data["data"].asJsonArray.toString()
                val token = object : TypeToken<ArrayList<EquipmentDTO>>() {}.type
                val equipmentDTOList = Gson().fromJson<ArrayList<EquipmentDTO>>(dataJson, token)
                if (!data.has("number")) {
                    return
                }
                // objectId is kept as the string the server sent, unlike in the photo and map
                // branches.
                val objectId = data["number"].asString
                val equipment = equipmentDTOList.map {
                    Equipment.fromDTO(it, objectId)
                }
                // Only this object's equipment is replaced; other objects keep theirs.
                this.database.equipmentDAO().deleteAllByObjectId(objectId)
                this.database.equipmentDAO().insertAll(equipment)
                val updateTime = UpdateTime(dbEquipmentEntityName, System.currentTimeMillis())
                this.database.updateTimeDAO().insert(updateTime)
                onEquipmentListUpdated?.invoke(this.getEquipmentListByObjectId(objectId))
            }
            "listphotos" -> {
                if (!data.has("number") || !data.has("data")) {
                    return
                }
                // The number is read as an Int and turned back into a string, so a number sent as
                // "0042" is stored under "42". A non-numeric value makes asInt throw.
                val objectId = data["number"].asInt
                val dataElement = data["data"].asJsonArray
                val token = object : TypeToken<ArrayList<RemoteFileDTO>>() {}.type
                // Gson reads the array element directly here instead of going through a string.
                val fileList = Gson().fromJson<ArrayList<RemoteFileDTO>>(dataElement, token)
                val files = fileList.map {
                    RemoteFile(FileType.PHOTO, it.name, it.description, objectId.toString())
                }
                // Deletes only this object's photos and leaves its maps untouched; no update time
                // is stamped for files.
                this.database.remoteFileDAO().deleteAll(objectId.toString(), FileType.PHOTO)
                this.database.remoteFileDAO().insertAll(files)
                // The listener gets a fresh read of the table rather than the parsed list.
                onPhotosListReceived?.invoke(this.getPhotosList(objectId.toString()))
            }
            "listmaps" -> {
                if (!data.has("number") || !data.has("data")) {
                    return
                }
                val objectId = data["number"].asInt
                val dataElement = data["data"].asJsonArray
                val token = object : TypeToken<ArrayList<RemoteFileDTO>>() {}.type
                val fileList = Gson().fromJson<ArrayList<RemoteFileDTO>>(dataElement, token)
                val files = fileList.map {
                    RemoteFile(FileType.MAP, it.name, it.description, objectId.toString())
                }
                // Same replacement as for photos, limited to this object's maps.
                this.database.remoteFileDAO().deleteAll(objectId.toString(), FileType.MAP)
                this.database.remoteFileDAO().insertAll(files)
                onMapsListReceived?.invoke(this.getMapsList(objectId.toString()))
            }
            "endobslp" -> {
                this.objectEventsListener?.onEndServiceResponse()
            }
            "endinstr" -> {
                this.objectEventsListener?.onEndBriefingResponse()
            }
            else -> return
        }
    }

    /**
     * Ends the subscription made in init.
     */
    override fun onDestroy() {
        this.protocol.unsubscribe(this)
    }
}
