/*
 * Keeps service requests and their responsible contacts in the local database in step with the
 * server over the Rubeg protocol. Send methods build JSON commands with the stored credentials and
 * hand them to the protocol. onTextMessageReceived reads the first element of each reply's "data"
 * array and acts on its command. It either rewrites the request and responsible tables and
 * notifies their listeners, or it reports confirmation, result, service-start and rejection
 * events. sendServiceRequest also records ServiceMeta for the started service on a background
 * thread. The constructor subscribes to the protocol, and onDestroy unsubscribes.
 */
package ru.obterel.technicianmobile.network.requests

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.dto.RequestDTO
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.models.UpdateTime

/**
 * The responsible name matches the one in ObjectsRepositoryImpl, so both classes write and read
 * the same responsible update time.
 */
private const val dbRequestEntityName = "request"
private const val dbResponsibleEntityName = "responsible"

internal class RequestsRepositoryImpl(
    private val protocol: RubegProtocol,
    private val database: TechnicianDatabase,
    private val credentials: Credentials
) : RequestsRepository {

    /**
     * One listener each. Setters replace the previous one, and replies with no listener set are
     * dropped after any storage.
     */
    private var serviceRejectedListener: (() -> Unit)? = null
    private var onRequestListUpdated: ((DataWrapper<List<Request>>) -> Unit)? = null
    private var onResponsibleListUpdated: ((DataWrapper<List<Responsible>>) -> Unit)? = null
    private var requestEventsListener: RequestEventsListener? = null

    init {
        protocol.subscribe(this)
    }

    override fun setOnServiceRejectedListener(listener: () -> Unit) {
        this.serviceRejectedListener = listener
    }

    override fun setOnRequestListUpdated(listener: (DataWrapper<List<Request>>) -> Unit) {
        this.onRequestListUpdated = listener
    }

    override fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit) {
        this.onResponsibleListUpdated = listener
    }

    override fun setOnRequestEventsListener(listener: RequestEventsListener) {
        this.requestEventsListener = listener
    }

    /**
     * updateTime is -1 when the request list has never been stored.
     */
    override fun getRequests(): DataWrapper<List<Request>> {
        val requests = database.requestDAO().getAll()
        val time = database.updateTimeDAO().getByEntityName(dbRequestEntityName)
        return DataWrapper(
            updateTime = time?.time ?: -1L,
            data = requests
        )
    }

    /**
     * Filtered by object, but the timestamp is the single responsible one shared across objects.
     */
    override fun getResponsibleListByObjectId(objectId: String): DataWrapper<List<Responsible>> {
        val list = database.responsibleDAO().getAllByObjectId(objectId)
        val time = database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)
        return DataWrapper(
            updateTime = time?.time ?: -1L,
            data = list
        )
    }

    /**
     * Unfiltered read, used to notify listeners after a request-list reply.
     */
    private fun getResponsibleList(): DataWrapper<List<Responsible>> {
        val list = database.responsibleDAO().getAll()
        val time = database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)
        return DataWrapper(
            updateTime = time?.time ?: -1L,
            data = list
        )
    }

    /**
     * Replies with command "getzayavki" rewrite both the request and responsible tables.
     */
    override fun sendRequestsListRequest(complete: (Boolean) -> Unit) {
        val message = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getzayavki")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }.toString()
        protocol.send(message, complete)
    }

    /**
     * A "pzayavka" reply is passed to onConfirmationResponseReceived.
     */
    override fun sendConfirmationRequest(requestId: String, complete: (Boolean) -> Unit) {
        val message = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "pzayavka")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", requestId)
        }.toString()
        protocol.send(message, complete)
    }

    /**
     * A "rzayavka" reply is passed to onResultResponseReceived; ObjectsRepositoryImpl also builds
     * this same command.
     */
    override fun sendRequestResult(requestId: String, result: String, complete: (Boolean) -> Unit) {
        val message = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "rzayavka")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", requestId)
            addProperty("rezzay", result)
        }.toString()
        protocol.send(message, complete)
    }

    /**
     * Sends the start of a service for a request and records its metadata locally. A
     * "beginobslzay" reply reaches onServiceResponseReceived, and a "timedenided" reply reaches
     * the rejected listener.
     */
    override fun sendServiceRequest(
        serviceConfiguration: BasicServiceConfiguration,
        request: Request,
        complete: (Boolean) -> Unit
    ) {
        val jsonMessage = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "beginobslzay")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("number", serviceConfiguration.objectId)
            // time and type go out as their toString text.
            addProperty("minute", serviceConfiguration.time.toString())
            addProperty("tobsl", serviceConfiguration.type.toString())
            addProperty("pri", request.text)
        }
        val message = jsonMessage.toString()
        protocol.send(message, complete)
        // the stored copy of the request keeps a placeholder instead of the duration
        jsonMessage.apply {
            remove("minute")
            addProperty("minute", "#time_placeholder#")
        }
        // meta.duration keeps the real duration that the stored request text no longer holds.
        val meta = ServiceMeta(
            objectId = serviceConfiguration.objectId,
            time = System.currentTimeMillis(),
            duration = serviceConfiguration.time,
            type = ServiceType.REQUEST,
            taskId = request.id,
            text = request.text,
            prolongRequest = jsonMessage.toString()
        )
        // The insert runs on a new thread, so this method returns before the row is written, and a
        // getServiceMeta read right after may not see it. The row is stored whatever complete
        // later reports.
        thread {
            database.serviceMetaDAO().insertOrUpdate(meta)
        }
    }

    /**
     * Every return inside these run and apply blocks leaves onTextMessageReceived itself, because
     * run and apply are inline. The chain pulls out the first element of "data" and dispatches on
     * its "command"; commands not listed are ignored.
     */
    override fun onTextMessageReceived(message: String) {
        JsonParser().parse(message).asJsonObject.run {
            if (!has("data")) {
                return
            }
            get("data").asJsonArray
        }
            .run {
                if (count() == 0) {
                    return
                }
                this[0].asJsonObject
            }
            .apply {
                if (!has("command")) {
                    return
                }
                when (val command: String = get("command").asString) {
                    "getzayavki" -> apply {
                        if (!has("data")) {
                            return
                        }
                        // The nested array is re-serialized so that Gson can map it to RequestDTO
                        // objects.
                        val dtoList: List<RequestDTO> = get("data").asJsonArray.let {
                            val dataJson = it.toString()
                            val type = object : TypeToken<ArrayList<RequestDTO>>() {}.type
                            Gson().fromJson<ArrayList<RequestDTO>>(dataJson, type)
                        }
                        val responsible = ArrayList<Responsible>()
                        // A request without responsible entries contributes nothing.
                        dtoList.forEach { dto ->
                            responsible.addAll(dto.responsible?.map { r ->
                                Responsible(
                                    objectId = dto.objectId,
                                    name = r.name,
                                    position = r.position,
                                    workPhone = r.workPhone,
                                    mobilePhone = r.mobilePhone,
                                    homePhone = r.homePhone
                                )
                            } ?: ArrayList<Responsible>())
                        }
                        // distinct relies on Responsible's equals to drop repeated contacts.
                        val responsibleList = responsible.distinct().also {
                            // Clears the whole responsible table, not just the objects in this
                            // reply, so entries written from the object list are gone too.
                            database.responsibleDAO().deleteAll()
                            database.responsibleDAO().insertAll(it)
                        }
                        // This timestamp is what getResponsibleList reports as
                        // updateTime.
                        UpdateTime(
                            entityName = dbResponsibleEntityName,
                            time = System.currentTimeMillis()
                        ).also { time ->
                            database.updateTimeDAO().insert(time)
                        }
                        onResponsibleListUpdated?.invoke(getResponsibleList())
                        // Request.fromDTO builds each stored request from its DTO, keeping the
                        // server's order.
                        val requestList = ArrayList<Request>().apply {
                            for (dto in dtoList) {
                                this.add(Request.fromDTO(dto))
                            }
                        }
                        // The request table is replaced completely, so requests missing from the
                        // reply disappear.
                        database.requestDAO().deleteAll()
                        database.requestDAO().insertAll(requestList)
                        UpdateTime(
                            entityName = dbRequestEntityName,
                            time = System.currentTimeMillis()
                        ).also { time ->
                            database.updateTimeDAO().insert(time)
                        }
                        onRequestListUpdated?.invoke(getRequests())
                    }
                    "pzayavka" -> {
                        if (!has("rez")) {
                            return
                        }
                        val result = get("rez").asString
                        requestEventsListener?.onConfirmationResponseReceived(result == "ok")
                    }
                    "rzayavka" -> {
                        if (!has("rez")) {
                            return
                        }
                        val result = get("rez").asString
                        requestEventsListener?.onResultResponseReceived(result == "ok")
                    }
                    "beginobslzay" -> {
                        requestEventsListener?.onServiceResponseReceived()
                    }
                    "timedenided" -> serviceRejectedListener?.invoke()
                }
            }
    }

    /**
     * Ends the subscription made in init.
     */
    override fun onDestroy() {
        protocol.unsubscribe(this)
    }
}
