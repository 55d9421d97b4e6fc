// Stands in for the view accessors that Kotlin Android Extensions (kotlinx.android.synthetic)
// generates for res/layout/activity_main.xml; the plugin cannot run under Maven. Each property
// looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.obterel.technicianmobile.R

val Activity.mainToolbar: Toolbar get() = findViewById(R.id.mainToolbar)!!
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)!!
val Activity.statusTextView: TextView get() = findViewById(R.id.statusTextView)!!
val Activity.statusTimeTextView: TextView get() = findViewById(R.id.statusTimeTextView)!!
val Activity.latestChangesView: LinearLayout get() = findViewById(R.id.latestChangesView)!!
val Activity.whatIsNewTitleTextView: TextView get() = findViewById(R.id.whatIsNewTitleTextView)!!
val Activity.closeButton: Button get() = findViewById(R.id.closeButton)!!
val Activity.whatIsNewTextView: TextView get() = findViewById(R.id.whatIsNewTextView)!!
val Activity.navigationView: BottomNavigationView get() = findViewById(R.id.navigationView)!!
