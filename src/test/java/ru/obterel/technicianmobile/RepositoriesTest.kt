/*
 * Drives each repository that the app's Kodein container builds for a Credentials argument against
 * a StandInServer. Before each test the shared RubegProtocol is configured for that server and
 * started. A test registers a list callback that puts ids into a blocking queue and sends the list
 * request twice through refreshTwice. Where a repository has an events listener, the test then
 * sends one action and waits for the listener's answer. Afterwards the repositories recorded by
 * repository() are destroyed, then the protocol, server and database are closed, in that order.
 */
package ru.obterel.technicianmobile

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.common.Destroyable
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.requests.RequestEventsListener
import ru.obterel.technicianmobile.network.requests.RequestsRepository
import ru.obterel.technicianmobile.network.schedule.ScheduleRepository
import ru.obterel.technicianmobile.network.tasks.TaskEventsListener
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.network.user.UserEventsListener
import ru.obterel.technicianmobile.network.user.UserRepository
import stubs.server.StandInServer

// Each repository, built by its factory, against the stand-in server: list replies are stored and
// read back from the database for the listener, twice in a row; answers reach the listeners.
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own server, started
     * in start() on a free port.
     */
    private val server = StandInServer()
    private val protocol = RubegProtocol.sharedInstance
    private val credentials = Credentials("ivanov", "1234")
    private val repositories = ArrayList<Destroyable>()
    /**
     * The cast throws unless the application Robolectric creates is a TechnicianApplication.
     */
    private val kodein = (RuntimeEnvironment.getApplication() as TechnicianApplication).kodein

    /**
     * The reified T selects the factory binding that takes Credentials. Each repository built is
     * recorded so stop() can call onDestroy on it.
     */
    private inline fun <reified T : Destroyable> repository(): T =
        kodein.direct.instance<Credentials, T>(arg = credentials).also { repositories.add(it) }

    /**
     * Waits up to 10 s. On a timeout, poll returns null and the !! fails the test.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS)!!

    // The list request twice (the second one writes the same rows and update time again)
    private fun refreshTwice(expected: List<String>, lists: LinkedBlockingQueue<List<String>>, send: ((Boolean) -> Unit) -> Unit) =
        repeat(2) {
            // The completion callback is ignored; only the list callback is awaited.
            send {}
            // Sorted, so the result doesn't depend on the order the database returns rows in.
            assertEquals(expected, lists.next().sorted())
        }

    @Before
    fun start() {
        protocol.configure(arrayListOf("127.0.0.1"), server.start(0))
        protocol.start()
    }

    @After
    fun stop() {
        // Repositories are destroyed before the protocol and server they talk through are stopped.
        repositories.forEach { it.onDestroy() }
        protocol.stop()
        server.stop()
        kodein.direct.instance<TechnicianDatabase>().close()
    }

    @Test
    fun tasksRepository() {
        val repository = repository<TasksRepository>()
        val lists = LinkedBlockingQueue<List<String>>()
        repository.setOnTaskListUpdated { lists.put(it.data.map { task -> task.id }) }
        // Both refreshes must deliver tasks 501 and 502.
        refreshTwice(listOf("501", "502"), lists, repository::sendTaskListRequest)
        val answers = LinkedBlockingQueue<Boolean>()
        repository.setOnTaskEventsListener(object : TaskEventsListener {
            override fun onServiceResponseReceived() {}
            override fun onConfirmationResponseReceived(confirmed: Boolean) = answers.put(confirmed)
            override fun onResultResponseReceived(resultAccepted: Boolean) {}
        })
        repository.sendConfirmationRequest("501") {}
        // true means the confirmation for task 501 was accepted.
        assertTrue(answers.next())
    }

    @Test
    fun requestsRepository() {
        val repository = repository<RequestsRepository>()
        val lists = LinkedBlockingQueue<List<String>>()
        repository.setOnRequestListUpdated { lists.put(it.data.map { request -> request.id }) }
        refreshTwice(listOf("701", "702"), lists, repository::sendRequestsListRequest)
        val answers = LinkedBlockingQueue<Boolean>()
        repository.setOnRequestEventsListener(object : RequestEventsListener {
            override fun onServiceResponseReceived() {}
            override fun onResultResponseReceived(resultAccepted: Boolean) = answers.put(resultAccepted)
            override fun onConfirmationResponseReceived(confirmed: Boolean) {}
        })
        repository.sendRequestResult("701", "Done") {}
        assertTrue(answers.next())

        // A second service start on the same object replaces the service meta stored for it
        val serviceMeta = kodein.direct.instance<TechnicianDatabase>().serviceMetaDAO()
        // Reads on a separate thread that is joined, because Room rejects queries on the test's
        // own thread. Returns null while no row exists for object 1002.
        val storedDuration = { var duration: Int? = null; thread { duration = serviceMeta.getByObjectId("1002")?.duration }.join(); duration }
        // 1800 and then 900: the stored duration must change to the second value rather than keep
        // the first.
        for (seconds in listOf(1800, 900)) {
            repository.sendServiceRequest(BasicServiceConfiguration("1002", seconds, 0), Request("702", "1002", "", "", 2, "", "", true, "", null, null, null)) {}
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 50 ms for up to 10 s, because the row is written asynchronously.
            while (storedDuration() != seconds && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(seconds, storedDuration())
        }
    }

    @Test
    fun scheduleRepository() {
        val repository = repository<ScheduleRepository>()
        val lists = LinkedBlockingQueue<List<String>>()
        repository.setOnScheduleUpdated { lists.put(it.data.map { entry -> entry.id }) }
        refreshTwice(listOf("801", "802"), lists, repository::sendScheduleRequest)
    }

    @Test
    fun objectsRepository() {
        val repository = repository<ObjectsRepository>()
        val lists = LinkedBlockingQueue<List<String>>()
        repository.setOnObjectListUpdated { lists.put(it.data.map { facility -> facility.id }) }
        refreshTwice(listOf("9001"), lists, repository::sendObjectsListRequest)
    }

    @Test
    fun userRepository() {
        val repository = repository<UserRepository>()
        val lists = LinkedBlockingQueue<List<String>>()
        // The user object callback gives a single object, wrapped in a list so refreshTwice can
        // compare it.
        repository.setOnUserObjectUpdated { lists.put(listOf(it.id)) }
        // UserRepository also uses the objects list request; its user object must be 9001.
        refreshTwice(listOf("9001"), lists, repository::sendObjectsListRequest)
        val answers = LinkedBlockingQueue<Boolean>()
        repository.setUserEventsListener(object : UserEventsListener {
            override fun onServiceTimeReceived(time: Int) {}
            override fun onLunchResponse(success: Boolean) = answers.put(success)
            override fun onLunchEndResponse(success: Boolean) {}
            override fun onOfficeResponse(success: Boolean) {}
            override fun onOfficeEndResponse(success: Boolean) {}
            override fun onExchangeResponse(success: Boolean) {}
            override fun onExchangeEndResponse(success: Boolean) {}
        })
        // Only onLunchResponse feeds the queue, so its answer is the one checked.
        repository.sendLunchRequest("9001") {}
        assertTrue(answers.next())
    }
}
