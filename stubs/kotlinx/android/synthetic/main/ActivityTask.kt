// Stands in for the view accessors that Kotlin Android Extensions (kotlinx.android.synthetic)
// generates for res/layout/activity_task.xml; the plugin cannot run under Maven. Each property
// looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_task

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ru.obterel.technicianmobile.R

/**
 * These accessors look the view up anew on each call and throw when the id is missing. Kotlin
 * Android Extensions caches found views per activity and gives null for a missing id.
 */
val Activity.mainToolbar: Toolbar get() = findViewById(R.id.mainToolbar)!!
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)!!
val Activity.statusTextView: TextView get() = findViewById(R.id.statusTextView)!!
val Activity.objectNameTextView: TextView get() = findViewById(R.id.objectNameTextView)!!
val Activity.objectIdTextView: TextView get() = findViewById(R.id.objectIdTextView)!!
val Activity.addressTextView: TextView get() = findViewById(R.id.addressTextView)!!
val Activity.appointedTimeTextView: TextView get() = findViewById(R.id.appointedTimeTextView)!!
val Activity.serviceTypeTextView: TextView get() = findViewById(R.id.serviceTypeTextView)!!
val Activity.typeTextView: TextView get() = findViewById(R.id.typeTextView)!!
val Activity.timeLimitTextView: TextView get() = findViewById(R.id.timeLimitTextView)!!
val Activity.contentTabLayout: TabLayout get() = findViewById(R.id.contentTabLayout)!!
val Activity.contentPager: ViewPager get() = findViewById(R.id.contentPager)!!
val Activity.rejectButton: Button get() = findViewById(R.id.rejectButton)!!
val Activity.confirmButton: Button get() = findViewById(R.id.confirmButton)!!
val Activity.sendResultButton: Button get() = findViewById(R.id.sendResultButton)!!
val Activity.serviceButton: Button get() = findViewById(R.id.serviceButton)!!
