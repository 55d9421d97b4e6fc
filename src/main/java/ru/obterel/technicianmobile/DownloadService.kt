/*
 * Downloads a queue of server file paths one at a time over the shared protocol and writes each
 * into the app cache directory. Queue work and timers run on one handler thread. A start command
 * appends paths and, on the first batch, sends a getfileinserver request that waits 20 seconds for
 * a sendfile reply. That reply triggers a ready message, which waits 40 seconds for the bytes and
 * retries once. A binary message removes the head path, saves the bytes and moves on, and an empty
 * queue or a stop request ends the service.
 */
package ru.obterel.technicianmobile

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.MessageWatcher
import ru.obterel.technicianmobile.models.Credentials

private const val serviceThreadId = "downloadServiceThreadId"

class DownloadService() : Service(), MessageWatcher {

    private val protocol = RubegProtocol.sharedInstance
    private var handler: Handler? = null
    private var serviceThread: HandlerThread? = null
    /**
     * Set once the first batch has started, so later start commands only append paths instead of
     * starting a second chain of requests.
     */
    private val started = AtomicBoolean(false)
    /**
     * Read only in startDownloading, so a stop takes effect when the current file completes or is
     * given up.
     */
    private val toStop = AtomicBoolean(false)
    /**
     * Cleared before each file request and set by the sendfile reply; the 20-second check skips
     * the file while it is still false.
     */
    private var sendFileRequestReceived = false
    /**
     * Cleared before each ready message and set when any binary message arrives; the 40-second
     * check retries or skips while it is false.
     */
    private var fileReceived = false
    /** Token of the pending 20- or 40-second check; each request and ready message replaces it. */
    private val timeout = Any()
    private lateinit var credentials: Credentials
    /**
     * The head is the path being requested; it is removed only when its bytes arrive or its
     * request is given up.
     */
    val files: Queue<String> = LinkedList<String>()

    /**
     * Subscribing at construction delivers protocol messages to this service until onDestroy
     * unsubscribes it.
     */
    init {
        protocol.subscribe(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null)
            return START_NOT_STICKY
        if (intent.getBooleanExtra("stop", false)) {
            toStop.set(true)
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("files"))
            return START_NOT_STICKY
        if (!intent.hasExtra("credentials"))
            return START_NOT_STICKY
        // One handler thread per service life; onDestroy quits it and clears these fields so a
        // later start builds a new one.
        if (serviceThread == null) {
            serviceThread = HandlerThread(serviceThreadId)
            serviceThread!!.start()
            val serviceLooper = serviceThread!!.looper
            handler = Handler(serviceLooper)
        }
        // Reading the extras and touching the queue on the handler thread keeps this work in order
        // with the message callbacks, which post there too.
        handler?.post {
            credentials = intent.getSerializableExtra("credentials") as Credentials
            files.addAll(intent.getStringArrayListExtra("files") ?: listOf())
            if (!started.get())
                startDownloading()
            started.set(true)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        protocol.unsubscribe(this)
        serviceThread?.quit()
        handler = null
        serviceThread = null
        started.set(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onTextMessageReceived(message: String) {
        handler?.post {
            val json = JsonParser()
                .parse(message)
                .asJsonObject
            // Only sendfile is acted on; other commands and messages without the key are ignored.
            if (json.has("\$c\$"))
                when (json["\$c\$"].asString) {
                    "sendfile" -> {
                        sendFileRequestReceived = true
                        sendReadyMessage()
                    }
                }
        }
    }

    override fun onBinaryMessageReceived(message: ByteArray) {
        // Set before the post, on the thread that delivers the message.
        fileReceived = true
        handler?.post {
            // Bytes that arrive while no path is queued are dropped.
            if (files.isEmpty())
                return@post
            // Example: dir\sub\a.txt becomes dir/sub/a.txt, and a//b becomes a/b.
            val path = files.poll().replace('\\', '/').replace("//", "/")
            val filePath = cacheDir.absolutePath + "/" + path
            var file = File(filePath)
            // A path that resolves outside the cache directory, for example through .. segments,
            // is not written; poll has already removed it, so the next file follows.
            if (!isInsideCacheDir(file)) {
                startDownloading()
                return@post
            }
            // Any existing file is replaced. A write error is only printed, and the queue still
            // advances.
            try {
                if (file.exists())
                    file.delete()
                file.parentFile.mkdirs()
                file.createNewFile()
                FileOutputStream(file).use { it.write(message) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            startDownloading()
        }
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. Requiring a separator
     * after the base rejects a sibling such as cache2 as well as the cache directory itself, and
     * any I/O error counts as outside.
     */
    private fun isInsideCacheDir(file: File): Boolean {
        return try {
            val base = cacheDir.canonicalFile.path
            val target = file.canonicalFile.path
            target.startsWith(base + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Requests the head path without removing it; when nothing is left or a stop was asked for, it
     * stops the service instead.
     */
    fun startDownloading() {
        if (!files.isEmpty() && !toStop.get()) {
            val fileToDownload = files.peek()
            makeFileRequest(fileToDownload)
        } else {
            stopSelf()
        }
    }

    private fun makeFileRequest(file: String) {
        // Example: a/b/c.txt is sent as a\b\c.txt with name c.txt; the name keeps only what
        // follows the last slash of either kind.
        val serverPath = file.replace('/', '\\')
        val fileName = file.substringAfterLast('/').substringAfterLast('\\')
        val jsonObject = JsonObject()
        jsonObject.addProperty("\$c\$", "getfileinserver")
        jsonObject.addProperty("nameinserv", serverPath)
        jsonObject.addProperty("name", fileName)
        jsonObject.addProperty("user", credentials.username)
        jsonObject.addProperty("password", credentials.password)
        val jsonString = jsonObject.toString()
        // Cleared before the timer is armed so a flag left over from the previous file does not
        // count for this one.
        sendFileRequestReceived = false
        // Drops the head path and moves on only if no sendfile reply came; both the timer and the
        // send-failure callback use it.
        val action = {
            if (!sendFileRequestReceived) {
                files.poll()
                startDownloading()
            }
        }
        handler?.removeCallbacksAndMessages(timeout)
        // Runs 20 seconds later on the uptime clock, which stops while the device is in deep
        // sleep.
        handler?.postAtTime({
            action()
        }, timeout, SystemClock.uptimeMillis() + 20_000)
        // The callback's Boolean is taken as success; on failure the give-up runs at once on the
        // handler rather than waiting for the timer.
        protocol.send(jsonString) {
            if (!it)
                handler?.post {
                    action()
                }
        }
    }

    /**
     * Asks the server to start sending and waits 40 seconds for the payload. The first timeout or
     * failed send resends with isRetry set, and a second one drops the head path and moves on.
     */
    fun sendReadyMessage(isRetry: Boolean = false) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("\$c\$", "startrecivefile")
        jsonObject.addProperty("user", credentials.username)
        jsonObject.addProperty("password", credentials.password)
        val jsonString = jsonObject.toString()
        fileReceived = false
        val action = {
            if (isRetry) {
                files.poll()
                startDownloading()
            } else
                sendReadyMessage(true)
        }
        handler?.removeCallbacksAndMessages(timeout)
        handler?.postAtTime({
            // The send-failure path below skips this check and acts at once.
            if (!fileReceived)
                action()
        }, timeout, SystemClock.uptimeMillis() + 40_000)
        protocol.send(jsonString) {
            if (!it)
                handler?.post {
                    action()
                }
        }
    }
}
