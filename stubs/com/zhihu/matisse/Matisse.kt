// Stand-in for zhihu's Matisse image picker (com.zhihu.android:matisse), which no registry serves.
// Only the members the app calls: Matisse.from(activity).choose(...)...forResult(code) opens a
// picker (com.zhihu.matisse.ui.MatisseActivity) for up to maxSelectable images, and
// obtainPathResult reads the chosen files' paths from the result.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity

enum class MimeType(val extensions: Set<String>) {
    JPEG(setOf("jpg", "jpeg")),
    PNG(setOf("png"));

    companion object {
        @JvmStatic
        fun ofImage(): Set<MimeType> = setOf(JPEG, PNG)
    }
}

// What the picker shows and returns; kept here because an image engine cannot travel in an Intent.
internal object SelectionSpec {
    var mimeTypes: Set<MimeType> = MimeType.ofImage()
    var countable = false
    var maxSelectable = 1
    var orientation = -1
    var capture = false
    var captureStrategy: CaptureStrategy? = null
    var imageEngine: ImageEngine? = null
}

class Matisse private constructor(private val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator {
        SelectionSpec.mimeTypes = mimeTypes
        return SelectionCreator(activity)
    }

    companion object {
        const val EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path"

        @JvmStatic
        fun from(activity: Activity) = Matisse(activity)

        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String> =
            data?.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH) ?: listOf()
    }
}

class SelectionCreator internal constructor(private val activity: Activity) {

    fun countable(countable: Boolean) = apply { SelectionSpec.countable = countable }

    fun maxSelectable(maxSelectable: Int) = apply { SelectionSpec.maxSelectable = maxSelectable }

    fun restrictOrientation(orientation: Int) = apply { SelectionSpec.orientation = orientation }

    fun capture(enable: Boolean) = apply { SelectionSpec.capture = enable }

    fun captureStrategy(strategy: CaptureStrategy) = apply { SelectionSpec.captureStrategy = strategy }

    fun imageEngine(engine: ImageEngine) = apply { SelectionSpec.imageEngine = engine }

    fun forResult(requestCode: Int) {
        activity.startActivityForResult(Intent(activity, MatisseActivity::class.java), requestCode)
    }
}
