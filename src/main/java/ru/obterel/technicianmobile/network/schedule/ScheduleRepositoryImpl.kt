/*
 * Sends schedule and service commands to the server as JSON text through the protocol, and handles
 * the replies. It subscribes to the protocol when built and unsubscribes in onDestroy. When a
 * "getgrapto" reply arrives, it replaces the whole stored schedule, stamps the update time and
 * pushes a fresh database read to the update listener. Each service request is also saved in the
 * database as a ServiceMeta record on a background thread. Each listener is held in a single slot,
 * so setting it again replaces the previous one.
 */
package ru.obterel.technicianmobile.network.schedule

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.dto.ScheduleEntryDTO
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.ScheduleEntry
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.models.UpdateTime

/**
 * This key names the schedule's row in the update-time table; the reply handler writes it and the
 * schedule getter reads it.
 */
private const val dbScheduleEntityName = "schedule"

class ScheduleRepositoryImpl(
        private val protocol: RubegProtocol,
        private val database: TechnicianDatabase,
        private val credentials: Credentials
): ScheduleRepository {

    /**
     * This stays null until set, so any update that arrives earlier reaches no one.
     */
    private var onScheduleUpdated: ((DataWrapper<List<ScheduleEntry>>) -> Unit)? = null
    private var serviceRejectedListener: (() -> Unit)? = null

    init {
        // Replies are handled from construction on, and until onDestroy runs this object stays
        // subscribed.
        protocol.subscribe(this)
    }

    override fun setOnServiceRejectedListener(listener: () -> Unit) {
        this.serviceRejectedListener = listener
    }

    override fun setOnScheduleUpdated(listener: (DataWrapper<List<ScheduleEntry>>) -> Unit) {
        this.onScheduleUpdated = listener
    }

    /**
     * The schedule is read from the database on every access and is not cached; the update time is
     * -1L when no time row exists yet, such as before the first schedule reply.
     */
    override val schedule: DataWrapper<List<ScheduleEntry>>
        get() {
            val schedule = database.scheduleDAO().getAll()
            val updateTime = database.updateTimeDAO().getByEntityName(dbScheduleEntityName)?.time ?: -1L
            return DataWrapper(updateTime, schedule)
        }

    override fun sendScheduleRequest(complete: (Boolean) -> Unit) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("\$c\$", "mobiltech")
        jsonObject.addProperty("command", "getgrapto")
        jsonObject.addProperty("user", credentials.username)
        jsonObject.addProperty("password", credentials.password)

        val data = jsonObject.toString()
        // Log the request without the password
        val logged = JsonParser().parse(data).asJsonObject
        logged.remove("password")
        println("Request: $logged")
        protocol.send(data, complete)
    }

    override fun sendServiceRequest(
        serviceConfiguration: BasicServiceConfiguration,
        complete: (Boolean) -> Unit
    ) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("\$c\$", "mobiltech")
        jsonObject.addProperty("command", "beginobslto")
        jsonObject.addProperty("user", credentials.username)
        jsonObject.addProperty("password", credentials.password)
        jsonObject.addProperty("number", serviceConfiguration.objectId)
        // The time and the type are sent as strings through toString.
        jsonObject.addProperty("minute", serviceConfiguration.time.toString())
        jsonObject.addProperty("tobsl", serviceConfiguration.type.toString())

        val data = jsonObject.toString()
        // Log the request without the password
        val logged = JsonParser().parse(data).asJsonObject
        logged.remove("password")
        println("Request: $logged")

        protocol.send(data, complete)

        // The same object is reused after sending, and minute is replaced by a placeholder, so the
        // stored request carries no concrete time; removing the key first leaves one minute key.
        jsonObject.remove("minute")
        jsonObject.addProperty("minute", "#time_placeholder#")

        val serviceMeta = ServiceMeta(
            serviceConfiguration.objectId,
            System.currentTimeMillis(),
            serviceConfiguration.time,
            ServiceType.SERVICE,
            "",
            "",
            jsonObject.toString()
        )

        // The insert runs on a new thread so the caller does not wait on the database, and it
        // starts without waiting for complete.
        thread {
            database.serviceMetaDAO().insertOrUpdate(serviceMeta)
        }
    }

    /**
     * The expected shape is {"data":[{"command":…,"data":[…]}]}, and only the first array element
     * is read; a message that lacks a key, or has an empty array, is ignored with no callback.
     */
    override fun onTextMessageReceived(message: String) {
        val json = JsonParser().parse(message).asJsonObject

        if (!json.has("data")) {
            return
        }

        val data = json["data"].asJsonArray
        if (data.count() == 0) {
            return
        }

        val dataItem = data[0].asJsonObject
        if (!dataItem.has("command")) {
            return
        }

        val command = dataItem["command"].asString

        when (command) {
            "getgrapto" -> {
                if (!dataItem.has("data")) {
                    return
                }

                val scheduleDataJson = dataItem["data"].asJsonArray.toString()
                // The TypeToken carries the generic element type, so Gson builds ScheduleEntryDTO
                // objects and not untyped maps.
                val listType = object : TypeToken<ArrayList<ScheduleEntryDTO>>() {}.type
                val dtoList = Gson().fromJson<ArrayList<ScheduleEntryDTO>>(scheduleDataJson, listType)
                val schedule = dtoList.map { ScheduleEntry.fromDTO(it) }

                // Deleting and then inserting replaces the whole schedule, so an empty array
                // leaves the table empty.
                database.scheduleDAO().deleteAll()
                database.scheduleDAO().insertAll(schedule)

                val updateTime = UpdateTime(dbScheduleEntityName, System.currentTimeMillis())
                database.updateTimeDAO().insert(updateTime)

                // The listener gets the rows just stored and the new time, read back through the
                // schedule getter.
                onScheduleUpdated?.invoke(this.schedule)
            }
            "beginobslto" -> {
            }
            "timedenided" -> {
                // The rejection carries no payload; only the listener is invoked.
                serviceRejectedListener?.invoke()
            }
        }
    }

    override fun onDestroy() {
        protocol.unsubscribe(this)
    }
}
