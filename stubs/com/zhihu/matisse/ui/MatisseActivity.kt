// Stand-in for Matisse's picker screen (com.zhihu.android:matisse): lists the images in the
// device's picture folders with their thumbnails, lets the user tick up to maxSelectable of them or
// take a photo with the camera, and returns the chosen files' paths.
package com.zhihu.matisse.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.content.FileProvider
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.SelectionSpec
import java.io.File

class MatisseActivity : Activity() {

    private val images = ArrayList<File>()
    private val selected = ArrayList<String>()
    private lateinit var doneButton: Button
    private var captureFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SelectionSpec.orientation != -1) requestedOrientation = SelectionSpec.orientation
        val extensions = SelectionSpec.mimeTypes.flatMap { it.extensions }
        // The stub finds images by walking the public Pictures and DCIM folders and matching file
        // extensions. Matisse's own picker queries MediaStore for them instead.
        listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).forEach { folder ->
            Environment.getExternalStoragePublicDirectory(folder).walk()
                .filter { it.isFile && it.extension.lowercase() in extensions }
                .forEach { images.add(it) }
        }

        val list = ListView(this).apply { adapter = ImagesAdapter() }
        doneButton = Button(this).apply {
            text = "Готово"
            isEnabled = false
            setOnClickListener { finishWith(selected) }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            if (SelectionSpec.capture) addView(Button(this@MatisseActivity).apply {
                text = "Снять фото"
                setOnClickListener { capture() }
            })
            addView(doneButton)
        }
        setContentView(root)
    }

    private fun capture() {
        val strategy = SelectionSpec.captureStrategy ?: return
        val folder = if (strategy.isPublic)
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        else
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file = File(File(folder, strategy.directory), "IMG_${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        captureFile = file
        val uri = FileProvider.getUriForFile(this, strategy.authority, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, CAPTURE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = captureFile
        if (requestCode == CAPTURE_REQUEST_CODE && resultCode == RESULT_OK && file != null)
            finishWith(listOf(file.absolutePath))
    }

    private fun finishWith(paths: List<String>) {
        // The stub returns only the paths list. Matisse's own picker also returns the chosen
        // content URIs under its selection extra, which Matisse.obtainResult reads; no such extra
        // is set here.
        setResult(RESULT_OK, Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, ArrayList(paths)))
        finish()
    }

    private inner class ImagesAdapter : BaseAdapter() {
        override fun getCount() = images.size
        override fun getItem(position: Int) = images[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val path = images[position].absolutePath
            val thumbnail = ImageView(this@MatisseActivity)
            val check = CheckBox(this@MatisseActivity).apply {
                text = images[position].name
                isChecked = path in selected
                setOnCheckedChangeListener { button, isChecked ->
                    when {
                        !isChecked -> selected.remove(path)
                        selected.size < SelectionSpec.maxSelectable -> selected.add(path)
                        else -> button.isChecked = false
                    }
                    val number = if (SelectionSpec.countable && path in selected) "${selected.indexOf(path) + 1}. " else ""
                    button.text = number + images[position].name
                    doneButton.isEnabled = selected.isNotEmpty()
                }
            }
            SelectionSpec.imageEngine?.loadThumbnail(this@MatisseActivity, THUMBNAIL_SIZE, null, thumbnail, Uri.fromFile(images[position]))
            return LinearLayout(this@MatisseActivity).apply {
                addView(thumbnail, LinearLayout.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE))
                addView(check)
            }
        }
    }

    companion object {
        private const val CAPTURE_REQUEST_CODE = 1
        private const val THUMBNAIL_SIZE = 160
    }
}
