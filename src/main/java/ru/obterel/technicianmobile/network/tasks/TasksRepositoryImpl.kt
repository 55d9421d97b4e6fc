/*
 * Keeps the technician's tasks and each object's responsible persons in step with the server over
 * RubegProtocol. The send methods build JSON requests that carry the stored credentials, log a
 * copy with the password masked and pass the request to the protocol. Replies arrive through
 * onTextMessageReceived, which dispatches on the command of the first data element. A task-list
 * reply replaces the responsible and task tables, stamps their update times and then pushes fresh
 * snapshots to the callbacks, while other replies only notify listeners. The instance subscribes
 * itself on construction, so onDestroy must be called to unsubscribe it.
 */
package ru.obterel.technicianmobile.network.tasks

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlin.concurrent.thread
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.dto.TaskDTO
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.ExtendedServiceConfiguration
import ru.obterel.technicianmobile.models.Responsible
import ru.obterel.technicianmobile.models.ServiceMeta
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.models.UpdateTime

/**
 * Entity names key the update-time rows, which the getters read and each getporuch reply writes,
 * so both sides must use the same string.
 */
private const val dbResponsibleEntityName = "responsible"

private const val dbTaskEntityName = "task"

class TasksRepositoryImpl(
        private val protocol: RubegProtocol,
        private val database: TechnicianDatabase,
        private val credentials: Credentials
) : TasksRepository {

    /**
     * Each callback field holds one listener. A later set call replaces the earlier one, and while
     * a field is null the matching reply is dropped.
     */
    private var taskRejectedListener: ((Boolean) -> Unit)? = null

    private var onResponsibleListUpdated: ((DataWrapper<List<Responsible>>) -> Unit)? = null

    private var onTaskListUpdated: ((DataWrapper<List<Task>>) -> Unit)? = null

    private var serviceRejectedListener: (() -> Unit)? = null

    private var taskEventsListener: TaskEventsListener? = null

    init {
        // Subscribing in init hands this instance to the protocol from construction until
        // onDestroy unsubscribes it.
        protocol.subscribe(this)
    }

    override fun setOnServiceRejectedListener(listener: () -> Unit) {
        this.serviceRejectedListener = listener
    }

    override fun setOnTaskRejectedListener(listener: (Boolean) -> Unit) {
        this.taskRejectedListener = listener
    }

    override fun setOnTaskListUpdated(listener: (DataWrapper<List<Task>>) -> Unit) {
        this.onTaskListUpdated = listener
    }

    override fun setOnResponsibleListUpdated(listener: (DataWrapper<List<Responsible>>) -> Unit) {
        this.onResponsibleListUpdated = listener
    }

    override fun setOnTaskEventsListener(listener: TaskEventsListener) {
        this.taskEventsListener = listener
    }

    /**
     * Returns the cached tasks with the time of the last stored task-list reply. The time is -1 if
     * none was recorded, for example before the first getporuch reply.
     */
    override fun getTasks(): DataWrapper<List<Task>> {
        val tasks = database.taskDAO().getAll()
        val taskUpdateTime = database.updateTimeDAO().getByEntityName(dbTaskEntityName)?.time
                ?: -1
        return DataWrapper(taskUpdateTime, tasks)
    }

    /**
     * The update time is the single stamp shared by the whole responsible table, not a per-object
     * time.
     */
    override fun getResponsibleListByObjectId(objectId: String): DataWrapper<List<Responsible>> {
        val responsibleList = database.responsibleDAO().getAllByObjectId(objectId)
        val responsibleUpdateTime = database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)?.time
                ?: -1
        return DataWrapper(responsibleUpdateTime, responsibleList)
    }

    /**
     * This unfiltered variant is used only to push the whole responsible list to its listener
     * after a refresh.
     */
    private fun getResponsibleList(): DataWrapper<List<Responsible>> {
        val responsibleList = database.responsibleDAO().getAll()
        val responsibleUpdateTime = database.updateTimeDAO().getByEntityName(dbResponsibleEntityName)?.time
                ?: -1
        return DataWrapper(responsibleUpdateTime, responsibleList)
    }

    // Copy of the request for logging, without the password
    private fun maskPassword(request: String): String =
            JsonParser().parse(request).asJsonObject.apply {
                // addProperty overwrites the value in a freshly parsed object, so the request
                // string passed in keeps its password. This throws if the string is not a JSON
                // object.
                addProperty("password", "***")
            }.toString()

    /**
     * The reply is handled by the getporuch branch of onTextMessageReceived. complete is handed to
     * protocol.send unchanged.
     */
    override fun sendTaskListRequest(complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "getporuch")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }.toString()
        println("Request: ${maskPassword(request)}")
        protocol.send(request, complete)
    }

    /**
     * taskId is sent as n_abs. The answer comes back as a pporuch message, whose rez sets the flag
     * given to onConfirmationResponseReceived.
     */
    override fun sendConfirmationRequest(taskId: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "pporuch")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", taskId)
        }.toString()
        println("Request: ${maskPassword(request)}")
        protocol.send(request, complete)
    }

    /**
     * The result text travels in rezpor. The server's rporuch answer goes to
     * onResultResponseReceived.
     */
    override fun sendTaskResult(taskId: String, result: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "rporuch")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("n_abs", taskId)
            addProperty("rezpor", result)
        }.toString()
        println("Request: ${maskPassword(request)}")
        protocol.send(request, complete)
    }

    /**
     * Reasons travel in pri. The otporuch answer is forwarded to taskRejectedListener.
     */
    override fun sendRejectRequest(taskId: String, reasons: String, complete: (Boolean) -> Unit) {
        val request = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "otporuch")
            addProperty("n_abs", taskId)
            addProperty("pri", reasons)
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
        }.toString()
        println("Request: ${maskPassword(request)}")
        protocol.send(request, complete)
    }

    override fun sendServiceRequest(serviceConfiguration: ExtendedServiceConfiguration,
                                    task: Task,
                                    complete: (Boolean) -> Unit) {
        // The same JsonObject is sent first and then reused for the stored template, so the send
        // must happen before the minute property is overwritten.
        val requestObject = JsonObject().apply {
            addProperty("\$c\$", "mobiltech")
            addProperty("command", "beginobslporuch")
            addProperty("user", credentials.username)
            addProperty("password", credentials.password)
            addProperty("number", serviceConfiguration.objectId)
            addProperty("minute", serviceConfiguration.time.toString())
            addProperty("tobsl", serviceConfiguration.type.toString())
            addProperty("tto", serviceConfiguration.taskType)
            addProperty("pri", task.text)
            addProperty("totype", task.type)
            addProperty("to_min", task.timeMin)
            addProperty("to_sum", task.cost)
        }
        val request = requestObject.toString()
        println("Request: ${maskPassword(request)}")
        protocol.send(request, complete)
        // Stored copy keeps the minute value as a placeholder to fill in later
        requestObject.remove("minute")
        requestObject.addProperty("minute", "#time_placeholder#")
        val recurringRequest = requestObject.toString()
        // Stores the objectId, the current time in milliseconds, the configured time,
        // ServiceType.TASK, the task's id and text, and the template request.
        val serviceMeta = ServiceMeta(
                serviceConfiguration.objectId,
                System.currentTimeMillis(),
                serviceConfiguration.time,
                ServiceType.TASK,
                task.id,
                task.text,
                recurringRequest
        )
        // The insert runs on a new thread, so it may not be finished when this method returns.
        // complete reflects only the send.
        thread {
            database.serviceMetaDAO().insertOrUpdate(serviceMeta)
        }
    }

    override fun onTextMessageReceived(message: String) {
        println("Message: $message")
        // This throws if the message is not a JSON object or if data is not an array. Only the
        // first element is examined: for example, {'data':[{'command':'pporuch','rez':'ok'}]}
        // calls onConfirmationResponseReceived(true).
        val json = JsonParser().parse(message).asJsonObject
        if (json.has("data")) {
            val dataArray = json["data"].asJsonArray
            if (dataArray.count() == 0) {
                return
            }
            val data = dataArray[0].asJsonObject
            if (!data.has("command")) {
                return
            }
            // Commands not listed here are ignored.
            when (data["command"].asString) {
                "getporuch" -> {
                    if (!data.has("data")) {
                        return
                    }
                    val dataSet = data["data"]
                            .asJsonArray
                            .toString()
                    val type =
                            object : TypeToken<ArrayList<TaskDTO>>() {}.type
                    val tasksDTO = Gson().fromJson<ArrayList<TaskDTO>>(dataSet, type)
                    // A task with a null responsible list adds nothing. Each entry takes its
                    // object id from its task, and distinct() drops entries that compare equal,
                    // which the shared first argument of 0 cannot prevent.
                    val responsibleList = tasksDTO.flatMap { task ->
                        (task.responsible ?: arrayListOf()).map { responsibleDTO ->
                            Responsible(0,
                                    task.objectId,
                                    responsibleDTO.name,
                                    responsibleDTO.position,
                                    responsibleDTO.homePhone,
                                    responsibleDTO.workPhone,
                                    responsibleDTO.mobilePhone)
                        }
                    }.distinct()
                    // The table is replaced, not merged, so persons missing from this reply are
                    // removed. The stamp is written before the listener runs, so
                    // getResponsibleList returns the new time.
                    database.responsibleDAO().deleteAll()
                    database.responsibleDAO().insertAll(responsibleList)
                    database.updateTimeDAO().insert(UpdateTime(dbResponsibleEntityName, System.currentTimeMillis()))
                    onResponsibleListUpdated?.invoke(getResponsibleList())
                    val tasks = tasksDTO.map { taskDTO ->
                        Task.fromDTO(taskDTO)
                    }
                    // Tasks follow the same order of delete, insert, stamp and notify, so
                    // onTaskListUpdated sees the rows and time from this reply.
                    database.taskDAO().deleteAll()
                    database.taskDAO().insertAll(tasks)
                    database.updateTimeDAO().insert(UpdateTime(dbTaskEntityName, System.currentTimeMillis()))
                    onTaskListUpdated?.invoke(getTasks())
                }
                "pporuch" -> {
                    if (!data.has("rez")) return
                    // Any rez other than "ok" gives false.
                    taskEventsListener?.onConfirmationResponseReceived(data["rez"].asString == "ok")
                }
                "beginobslporuch" -> {
                    // No field of the reply is read. The listener only learns that a reply
                    // arrived.
                    taskEventsListener?.onServiceResponseReceived()
                }
                "timedenided" -> {
                    // This branch is forwarded without reading any fields.
                    serviceRejectedListener?.invoke()
                }
                "rporuch" -> {
                    if (!data.has("rez")) return
                    taskEventsListener?.onResultResponseReceived(data["rez"].asString == "ok")
                }
                "otporuch" -> {
                    if (!data.has("rez")) return
                    taskRejectedListener?.invoke(data["rez"].asString == "ok")
                }
            }
        } else {
            return
        }
    }

    override fun onDestroy() {
        // Unsubscribes the same instance that init subscribed.
        protocol.unsubscribe(this)
    }

}
