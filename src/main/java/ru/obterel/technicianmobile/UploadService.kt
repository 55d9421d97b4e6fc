/*
 * Runs as a background service that turns picked photos into watermarked JPEG copies and uploads
 * them one by one over the shared RubegProtocol connection. It then attaches the uploaded photos,
 * with a text description, to an object on the server. onStartCommand prepares the files on a
 * private HandlerThread and queues them. From then on every server text message is posted to that
 * thread, and parseObjectString drives a three-step exchange per file: a sendfile request, the raw
 * bytes, then a filetoserver move. Progress, failures and the final result go out as EventBus
 * events, and stop resets all job state and ends the service.
 */
package ru.obterel.technicianmobile

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.TextMessageWatcher
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.UploadFailure
import ru.obterel.technicianmobile.models.UploadProgress
import ru.obterel.technicianmobile.models.UploadingResult
import ru.obterel.technicianmobile.utils.PrefsUtils
import ru.obterel.technicianmobile.utils.processBitmap

/**
 * Name given to the HandlerThread on which preparation, message handling and all timeouts run.
 */
private const val uploadServiceThreadId = "uploadServiceThreadId"
/**
 * Handed to resize in prepareFiles for every image before the watermark is added.
 */
private const val maxSize = 1024

class UploadService: Service(), TextMessageWatcher {

    /**
     * Single shared connection: this service subscribes to its text messages in init and
     * unsubscribes in stop.
     */
    private val protocol = RubegProtocol.sharedInstance

    private var serviceThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Job parameters copied from the start intent and sent unchanged in the final adddescription
     * request.
     */
    private var objectId: String = ""
    private var description: String = ""
    private var isRemark: Boolean = false
    /**
     * Cache paths still to upload. The head is the file currently being requested. It is removed
     * only when the server answers startrecivefile, when the sendfile send fails, or when the
     * sendfile timeout fires.
     */
    private var files: Queue<String> = LinkedList<String>()
    /**
     * Key is the cache file name, e.g. "x.jpg" from "/cache/x.jpg", and the value is the original
     * path, so events name the file the user picked rather than the cache copy.
     */
    private var filesMap: HashMap<String, String> = HashMap()
    /**
     * Names the server confirmed with filetoserverok. It decides whether a description is sent at
     * all and which files that description lists.
     */
    private var uploadedFiles: MutableList<String> = mutableListOf()
    /**
     * Set in onStartCommand before any work is posted to the handler; the later !! uses depend on
     * that order.
     */
    private var credentials: Credentials? = null

    /**
     * Set as soon as the adddescription reply arrives, so the pending description timeout does not
     * post a second result.
     */
    private var isUploadingFinished = false

    init {
        protocol.subscribe(this)
    }

    /**
     * Clears every per-job field so nothing carries into a later start, detaches from the protocol
     * and asks the system to stop the service; onDestroy then ends the thread.
     */
    private fun stop() {
        objectId = ""
        description = ""
        isRemark = false
        files.clear()
        filesMap.clear()
        uploadedFiles.clear()
        isUploadingFinished = false
        protocol.unsubscribe(this)
        stopSelf()
    }

    /**
     * Called after each step finishes. It only peeks, so the file stays at the head until the
     * server replies startrecivefile. An empty queue with no confirmed files ends the job with a
     * failure result; an empty queue with confirmed files sends the description instead.
     */
    private fun uploadNextOrComplete() {
        val nextFilePath = files.peek()
        if (nextFilePath == null) {
            if (uploadedFiles.isEmpty()) {
                postUploadingResult(false, "Загруженных файлов нет. Описание не сохранено")
                stop()
                return
            }

            sendDescription(description, isRemark, objectId, uploadedFiles, credentials!!)
            return
        }
        // Strips both slash kinds so the name matches the filesMap key, e.g. "dir\b.jpg" and
        // "/dir/b.jpg" both give "b.jpg".
        val name = nextFilePath.substringAfterLast('/').substringAfterLast('\\')
        makeUploadRequest(name, credentials!!)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Ignores intents that lack any required extra, while author is optional and defaults to
     * empty. Every path returns START_NOT_STICKY, so the system does not recreate the service
     * after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("files")) {
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("objectId")) {
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("description")) {
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("isRemark")) {
            return START_NOT_STICKY
        }
        if (!intent.hasExtra("credentials")) {
            return START_NOT_STICKY
        }

        val author = intent.getStringExtra("author") ?: ""
        val paths = intent.getStringArrayListExtra("files") ?: listOf()
        objectId = intent.getStringExtra("objectId") ?: ""
        description = intent.getStringExtra("description") ?: ""
        isRemark = intent.getBooleanExtra("isRemark", false)
        credentials = intent.getSerializableExtra("credentials") as Credentials

        // The job runs on its own HandlerThread so bitmap work, the blocking sleeps and the
        // timeouts stay off the main thread.
        serviceThread = HandlerThread(uploadServiceThreadId)
        serviceThread?.start()
        handler = Handler(serviceThread!!.looper)
        handler?.post {
            val prepared = prepareFiles(paths, author)
            // Files that failed preparation are absent from this list, so the queue holds only
            // written JPEGs, in input order.
            for(tuple in prepared) {
                val name = tuple.first.substringAfterLast('/').substringAfterLast('\\')
                filesMap[name] = tuple.second
                files.add(tuple.first)
            }

            Thread.sleep(2000)
            uploadNextOrComplete()
        }
        return START_NOT_STICKY
    }

    /**
     * quit discards any timeout callbacks still pending on the thread's queue.
     */
    override fun onDestroy() {
        serviceThread?.quit()
        serviceThread = null
        handler = null
        super.onDestroy()
    }

    /**
     * Protocol messages are moved onto the service thread so queue and map access happen on one
     * thread. After onDestroy the handler is null and messages are dropped.
     */
    override fun onTextMessageReceived(message: String) {
        handler?.post { parseObjectString(message) }
    }

    /**
     * Dispatches on the $c$ command field; messages without that field, or with any other command,
     * are ignored.
     */
    private fun parseObjectString(message: String) {
        val jobject = JsonParser().parse(message).asJsonObject
        if (!jobject.has("\$c\$")) {
            return
        }
        when (jobject["\$c\$"].asString) {
            "startrecivefileerror2" -> {
                // Reconnect and authorize again
                protocol.stop()
                // The short pauses give the connection time to stop and restart before reg is
                // sent. The server's regok then resumes with the file still at the queue head.
                Thread.sleep(500)
                protocol.start()
                Thread.sleep(500)
                val fcmToken = PrefsUtils(this).fcmToken ?: ""
                val version = packageManager.getPackageInfo(packageName, 0).versionName
                sendAuthRequest(fcmToken, version, credentials!!)
            }
            "regok" -> {
                uploadNextOrComplete()
            }
            "startrecivefile" -> {
                // The server is ready for the bytes of the head file. Removing it here also makes
                // the pending sendfile timeout see a different head and do nothing.
                val filePath = files.poll()
                if (filePath == null) {
                    if (uploadedFiles.isEmpty()) {
                        postUploadingResult(false, "Загруженных файлов нет. Описание не сохранено")
                        stop()
                        return
                    }

                    sendDescription(description, isRemark, objectId, uploadedFiles, credentials!!)
                    return
                }
                sendFile(filePath)
            }
            "filetoserverok" -> {
                if (!jobject.has("name")) {
                    return
                }
                // The confirmed name is normalized the same way as the keys, so filesMap yields
                // the original path for the 100% event.
                val name = jobject["name"].asString.substringAfterLast('/').substringAfterLast('\\')
                uploadedFiles.add(name)
                val originalFile = filesMap[name] ?: ""
                postProgressEvent(originalFile, 100)
                uploadNextOrComplete()
            }
            "mobiltech" -> {
                if (!jobject.has("data")) {
                    return
                }
                // Only the first element of data is checked. Empty arrays and other commands are
                // ignored and leave the description timeout running.
                val data = jobject["data"].asJsonArray
                if (data.count() == 0) {
                    return
                }
                val firstItem = data[0].asJsonObject
                if (!firstItem.has("command")) {
                    return
                }
                if (firstItem["command"].asString != "adddescription") {
                    return
                }
                // Marked before the result check, so any reply to adddescription, even one without
                // a result, ends the job once.
                isUploadingFinished = true
                if (!firstItem.has("result")) {
                    postUploadingResult(false, "Не удалось проверить результат")
                    stop()
                    return
                }
                if (firstItem["result"].asString == "ok") {
                    postUploadingResult(true, "Загрузка файлов завершена")
                } else {
                    postUploadingResult(false, "Не удалось сохранить описание")
                }
                stop()
            }
        }
    }

    /**
     * Registers again on the fresh connection with the stored credentials, push token and app
     * version. The send outcome is only printed, and work resumes when regok arrives.
     */
    private fun sendAuthRequest(fcmToken: String, version: String, credentials: Credentials) {
        val jobject = JsonObject()
        jobject.addProperty("\$c\$", "reg")
        jobject.addProperty("id", "00000000-0000-0000-0000-000000000000")
        jobject.addProperty("username", credentials.username)
        jobject.addProperty("password", credentials.password)
        jobject.addProperty("idgoogle", fcmToken)
        jobject.addProperty("ver", version)
        protocol.send(jobject.toString(), { success -> println(success) })
    }

    /**
     * Returns (cache JPEG path, original path) pairs in input order. Each image is decoded,
     * resized with maxSize and watermarked at (10, 20) in the app's watermark colors. It is then
     * written as JPEG at quality 90 under a random UUID name in cacheDir.
     */
    private fun prepareFiles(paths: List<String>, author: String): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()

        for (path in paths) {
            // Files that cannot be decoded are skipped with a failure event.
            val origin = BitmapFactory.decodeFile(path)
            if (origin == null) {
                postFailureEvent(path, "Не удалось подготовить файл к отправке")
                continue
            }
            // The file's last-modified time is used as the first timestamp in the watermark.
            val fileDate = File(path).lastModified()
            val watermark = getWatermark(
                Date(fileDate),
                Date(System.currentTimeMillis()),
                author
            )
            val background = ContextCompat.getColor(this, R.color.colorWatermarkBackground)
            val color = ContextCompat.getColor(this, R.color.colorWatermark)
            val processed = processBitmap(origin) {
                resize(maxSize)
                addWatermark {
                    text = watermark
                    backgroundColor = background
                    foregroundColor = color
                    location = Point(10, 20)
                }
            }
            val filename = "${UUID.randomUUID()}"
            val filepath = "${cacheDir.absolutePath}/$filename.jpg"
            val file = File(filepath)
            if (file.exists()) {
                file.delete()
            }
            // Any write error drops only this file, with a failure event; the other files are
            // still prepared.
            try {
                val out = FileOutputStream(file)
                processed.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                postFailureEvent(path, "Не удалось подготовить файл к отправке")
                continue
            }
            result.add(Pair(file.absolutePath, path))
        }

        return result
    }

    /**
     * Produces the modification time, then the upload time in parentheses, then the author. Both
     * times use the dd.MM.yyyy HH:mm pattern in the default locale and time zone.
     */
    private fun getWatermark(lastModifiedDate: Date, uploadDate: Date, author: String): String {
        val datetimeFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val formattedModified = datetimeFormatter.format(lastModifiedDate)
        val formattedUpload = datetimeFormatter.format(uploadDate)
        return "$formattedModified ($formattedUpload) $author"
    }

    /**
     * Events go to the default EventBus. file is the original path taken from filesMap, or empty
     * when the name was not found.
     */
    private fun postProgressEvent(file: String, progress: Int) {
        val eventBus = EventBus.getDefault()
        eventBus.post(UploadProgress(file, progress))
    }

    private fun postFailureEvent(file: String, description: String) {
        val eventBus = EventBus.getDefault()
        eventBus.post(UploadFailure(file, description))
    }

    private fun postUploadingResult(success: Boolean, result: String) {
        val eventBus = EventBus.getDefault()
        eventBus.post(UploadingResult(success, result))
    }

    /**
     * First step per file: asks the server to accept name into its temp folder, and the server
     * answers startrecivefile. A failed send drops the head file with a failure event and starts
     * the next one.
     */
    private fun makeUploadRequest(name: String, credentials: Credentials) {
        val jobject = JsonObject()
        jobject.addProperty("\$c\$", "sendfile")
        jobject.addProperty("name", name)
        jobject.addProperty("nameinserv", "temp\\$name")
        jobject.addProperty("user", credentials.username)
        jobject.addProperty("password", credentials.password)
        val original = filesMap[name] ?: ""
        // Skip the file if it is still first in the queue after the timeout
        handler?.postDelayed({
            // Compares names because the head changes only through startrecivefile, a failed send
            // or this timeout; a different head means this file already moved on.
            val next = files.peek() ?: return@postDelayed
            val currentName = next.substringAfterLast('/').substringAfterLast('\\')
            if (currentName != name) {
                return@postDelayed
            }
            postFailureEvent(original,"Не удалось отправить файл")
            files.poll()
            uploadNextOrComplete()
        }, 20 * 1000)
        protocol.send(jobject.toString(), { success ->
            if (!success) {
                postFailureEvent(original,"Не удалось отправить файл")
                files.poll()
                uploadNextOrComplete()
            }
        })
    }

    /**
     * Second step: reads the whole cache file into memory and streams it. A missing file is
     * reported and the next one started, since it was already removed from the queue.
     */
    private fun sendFile(path: String) {
        val key = path.substringAfterLast('/').substringAfterLast('\\')
        val original = filesMap[key] ?: ""
        val file = File(path)
        if (!file.exists()) {
            postFailureEvent(original,"Файл не найден")
            uploadNextOrComplete()
            return
        }
        // The buffer is sized from the file length, so the whole file is held in one array.
        val buffer = ByteArray(file.length().toInt())
        try {
            val inputStream = BufferedInputStream(FileInputStream(file))
            inputStream.read(buffer, 0, buffer.count())
            inputStream.close()
        } catch (e: FileNotFoundException) {
            postFailureEvent(original,"Файл не найден")
            uploadNextOrComplete()
            return
        }
        // For example, a progress of 100 is reported as 99, and 0 stays 0.
        protocol.send(buffer, onProgress = { progress ->
            // 100% is reported only after the server confirms the move
            val uploadProgress = if (progress > 0) progress - 1 else progress
            postProgressEvent(
                original,
                uploadProgress
            )
        }, onComplete = { success ->
            if (!success) {
                postFailureEvent(original, "Не удалось завершить загрузку файла")
                uploadNextOrComplete()
            } else {
                // A successful transfer leads to the move step; the filetoserverok reply then
                // continues the queue.
                makeMoveFileRequest(key, credentials!!)
            }
        })
    }

    /**
     * Third step: asks the server to move temp\name to photo\remote\name, and the server replies
     * filetoserverok with the name.
     */
    private fun makeMoveFileRequest(name: String, credentials: Credentials) {
        val jobject = JsonObject()
        jobject.addProperty("\$c\$", "filetoserver")
        jobject.addProperty("nameinserv", "photo\\remote\\$name")
        jobject.addProperty("name", "temp\\$name")
        jobject.addProperty("user", credentials.username)
        jobject.addProperty("password", credentials.password)
        val original = filesMap[name] ?: ""
        // Report a failure if the move has not been confirmed after the timeout
        handler?.postDelayed({
            // A name enters uploadedFiles only on filetoserverok, so its absence means the move
            // was never confirmed.
            if (!uploadedFiles.contains(name)) {
                postFailureEvent(original,"Не удалось перенести файл")
                uploadNextOrComplete()
            }
        }, 20 * 1000)
        protocol.send(jobject.toString(), { success ->
            if (!success) {
                postFailureEvent(original, "Не удалось перенести файл")
                uploadNextOrComplete()
            }
        })
    }

    /**
     * Final step: joins the confirmed names as photo\remote paths, e.g. [a.jpg, b.jpg] gives
     * "photo\remote\a.jpg,photo\remote\b.jpg". It sends them with the description, the remark flag
     * as 1 or 0 and the object number, and the reply is handled in the mobiltech branch.
     */
    private fun sendDescription(description: String, isRemark: Boolean, objectId: String, files: MutableList<String>, credentials: Credentials) {
        var isFirst = true
        var paths = ""
        for (name in files) {
            paths += (if (isFirst) "" else ",") + "photo\\remote\\$name"
            isFirst = false
        }
        val jobject = JsonObject()
        jobject.addProperty("\$c\$", "mobiltech")
        jobject.addProperty("command", "adddescription")
        jobject.addProperty("desc", description)
        jobject.addProperty("zam", if (isRemark) 1 else 0)
        jobject.addProperty("number", objectId)
        jobject.addProperty("filename", paths)
        jobject.addProperty("user", credentials.username)
        jobject.addProperty("password", credentials.password)
        // Give up if the server has not answered after the timeout
        handler?.postDelayed({
            if (!isUploadingFinished) {
                postUploadingResult(false, "Не удалось сохранить описание")
                stop()
            }
        }, 20 * 1000)
        protocol.send(jobject.toString(), { success ->
            if (!success) {
                postUploadingResult(false, "Не удалось сохранить описание")
                stop()
            }
        })
    }

}
