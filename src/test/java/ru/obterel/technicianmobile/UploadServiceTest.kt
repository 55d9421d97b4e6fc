/*
 * Drives the photo upload path from ObjectActivity through UploadService to the server that
 * LoggedInApp runs. A picker result is fed back to the screen, and the send dialog takes a
 * description. app.startServices then runs the upload, and the test checks the server's stored
 * files and received commands as well as the upload dialog's rows. A second test posts an
 * UploadingResult on the default EventBus while the screen is stopped and checks the dialog after
 * it resumes. A third test calls the private getWatermark by reflection. LoggedInApp is closeable,
 * so each test wraps it in use to release it afterwards.
 */
package ru.obterel.technicianmobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.ui.MatisseActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obterel.technicianmobile.facility.ObjectActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.UploadingResult

// Photos chosen on the object screen are resized, watermarked and sent to the stand-in
// with their description.
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {

    /**
     * Writes a grey ARGB_8888 bitmap of the given size as a JPEG at quality 90 and returns the
     * file's path. The uniform grey lets the watermark's dark pixels be told apart later.
     */
    private fun image(dir: File, name: String, width: Int, height: Int) = File(dir, name).apply {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.path

    @Test
    fun chosenPhotosReachTheServerWithTheirDescriptionAndANonImageIsSkipped() = LoggedInApp().use { app ->
        val facility = Facility("9001", "Техник Иванов И. И.", "", "", "", false, false, null, true, null)
        val screen = app.open(ObjectActivity::class.java, Intent(app.app, ObjectActivity::class.java)
            .putExtra("object", facility).putExtra("credentials", Credentials("ivanov", "1234")))
        // Waits for the username in the title, a sign that the screen has finished setting up,
        // before anything is clicked.
        app.waitFor { screen.findViewById<TextView>(R.id.titleTextView)!!.text == "ivanov" }
        // Permissions are granted before the photo button is pressed, so the click goes straight
        // to the picker.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.makePhotoButton)!!.performClick()
        // The picker is started for a result, and its intent is needed to hand the selection back
        // with receiveResult.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MatisseActivity::class.java.name, picker.intent.component!!.className)

        val dir = app.app.cacheDir
        // Three paths are picked. 1600x1200 is wider than the 1024 limit, and 320x240 is not.
        // notes.jpg holds plain text under an image name, so it cannot be decoded.
        val paths = arrayListOf(image(dir, "big.jpg", 1600, 1200), image(dir, "small.jpg", 320, 240),
            File(dir, "notes.jpg").apply { writeText("no image") }.path)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths))
        // Lets the result handler run and show the send dialog.
        app.idle()
        val send = (screen.supportFragmentManager.findFragmentByTag("sendPhotosDialogFragment") as DialogFragment).dialog as AlertDialog
        val ok = send.getButton(DialogInterface.BUTTON_POSITIVE)
        // OK stays disabled while the description is empty and is enabled once text is typed.
        assertFalse(ok.isEnabled)
        send.findViewById<EditText>(R.id.descriptionTextField).setText("Фасад после ремонта")
        assertTrue(ok.isEnabled)
        ok.performClick()
        // The click only asks for UploadService; startServices runs it, and without this call
        // nothing reaches the server.
        app.startServices()

        val upload = (screen.supportFragmentManager.findFragmentByTag("uploadDialogFragment") as DialogFragment).dialog!!
        val result = upload.findViewById<TextView>(R.id.resultTextView)!!
        app.waitFor { result.text.isNotEmpty() }
        assertEquals("Загрузка файлов завершена", result.text.toString())
        // Server file keys use backslashes. Only keys under photo\remote\ are uploads, so a count
        // of 2 means the text file was never stored.
        val stored = app.server.files.filterKeys { it.startsWith("photo\\remote\\") }
        assertEquals(2, stored.size)
        val images = stored.values.map { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Resized to 1024 at most, and the watermark's dark box drawn over the grey photo
        assertEquals(setOf(1024, 320), images.map { it.width }.toSet())
        // Pixel (7,18) lies inside the watermark box and must be dark, with red below 0x40. Pixel
        // (7,100) lies below the box and keeps the grey photo's red (0x88 before JPEG loss), above
        // 0x40.
        assertTrue(images.all { Color.red(it.getPixel(7, 18)) < 0x40 && Color.red(it.getPixel(7, 100)) > 0x40 })
        val description = app.server.received.single { it["command"]?.asString == "adddescription" }
        assertEquals("Фасад после ремонта", description["desc"].asString)
        // The adddescription command lists every stored file name, comma-separated, so the set of
        // names equals the stored keys.
        assertEquals(stored.keys, description["filename"].asString.split(',').toSet())
        val rows = upload.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The dialog's list is measured and laid out by hand; otherwise it has no view holders to
        // read.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        val shown = (0..2).map { row ->
            listOf(R.id.progressTextView, R.id.errorTextView).map {
                rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(it)!!.text.toString()
            }
        }
        // Rows follow the picked order. Both images show 100 with no error; the text file stays at
        // 0 with the preparation error.
        assertEquals(listOf(listOf("100", ""), listOf("100", ""), listOf("0", "Не удалось подготовить файл к отправке")), shown)
    }

    // The upload's result arriving while the app is in the background still enables Ок
    @Test
    fun aResultPostedWhileTheScreenIsStoppedEnablesOk(): Unit = LoggedInApp().use { app ->
        val facility = Facility("9001", "Техник Иванов И. И.", "", "", "", false, false, null, true, null)
        // Built with buildActivity rather than app.open so the test can step through pause, stop,
        // restart and resume.
        val screen = Robolectric.buildActivity(ObjectActivity::class.java, Intent(app.app, ObjectActivity::class.java)
            .putExtra("object", facility).putExtra("credentials", Credentials("ivanov", "1234"))).setup()
        app.waitFor { screen.get().findViewById<TextView>(R.id.titleTextView)!!.text == "ivanov" }
        // Opens the upload dialog directly with one path, skipping the picker and the send dialog.
        screen.get().openUploadDialog(listOf("a.jpg"))
        app.idle()
        screen.pause().stop()
        // Posted while the screen is stopped; after restart and resume the dialog must still
        // reflect it.
        EventBus.getDefault().post(UploadingResult(true, "Загрузка файлов завершена"))
        screen.restart().resume()
        app.idle()
        val upload = (screen.get().supportFragmentManager.findFragmentByTag("uploadDialogFragment") as DialogFragment).dialog
        assertTrue((upload as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)
        // Ends the activity's lifecycle before LoggedInApp is closed by use.
        screen.pause().stop().destroy()
    }

    @Test
    fun watermarkShowsTheFileAndUploadDatesAndTheAuthor() {
        val service = Robolectric.buildService(UploadService::class.java).get()
        // getWatermark is private, so it is looked up by its exact parameter types (two Dates and
        // a String) and made accessible before invoke.
        val getWatermark = UploadService::class.java.getDeclaredMethod("getWatermark", Date::class.java, Date::class.java, String::class.java)
        getWatermark.isAccessible = true
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val text = getWatermark.invoke(service, format.parse("05.03.2024 14:07"), format.parse("06.03.2024 09:30"), "ivanov")
        // The format is the file date, then the upload date in parentheses, then the author, each
        // date as dd.MM.yyyy HH:mm.
        assertEquals("05.03.2024 14:07 (06.03.2024 09:30) ivanov", text)
    }
}
