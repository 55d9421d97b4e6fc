package ru.obterel.technicianmobile

import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obterel.technicianmobile.models.Credentials

// Files are requested one at a time and stored in the cache folder; one the server does not
// answer for is skipped after 20 s, and the rest still come.
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = LoggedInApp()

    @After
    fun stop() = app.close()

    @Test
    fun aFileTheServerDoesNotSendIsSkippedAndTheNextOneStillComes() {
        val files = arrayListOf("maps/1001/plan.png", "maps/1001/missing.png", "photo/1001/fasad.png")
        app.app.startService(Intent(app.app, DownloadService::class.java)
            .putStringArrayListExtra("files", files)
            .putExtra("credentials", Credentials("ivanov", "1234")))
        app.startServices()
        app.waitFor { File(app.app.cacheDir, files[0]).exists() }
        app.waitFor { app.server.received.any { it["nameinserv"]?.asString == "maps\\1001\\missing.png" } }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        app.waitFor { File(app.app.cacheDir, files[2]).exists() }
    }
}
