// Stands in for the view accessors that Kotlin Android Extensions (kotlinx.android.synthetic)
// generates for res/layout/activity_login.xml; the plugin cannot run under Maven. Each property
// looks its view up by id in the activity.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.obterel.technicianmobile.R

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)!!
val Activity.addButton: Button get() = findViewById(R.id.addButton)!!
val Activity.removeButton: Button get() = findViewById(R.id.removeButton)!!
val Activity.portTextInputLayout: TextInputLayout get() = findViewById(R.id.portTextInputLayout)!!
val Activity.portTextView: TextInputEditText get() = findViewById(R.id.portTextView)!!
val Activity.usernameTextInputLayout: TextInputLayout get() = findViewById(R.id.usernameTextInputLayout)!!
val Activity.usernameTextView: TextInputEditText get() = findViewById(R.id.usernameTextView)!!
val Activity.passwordTextInputLayout: TextInputLayout get() = findViewById(R.id.passwordTextInputLayout)!!
val Activity.passwordTextView: TextInputEditText get() = findViewById(R.id.passwordTextView)!!
val Activity.saveButton: Button get() = findViewById(R.id.saveButton)!!
val Activity.scrimView: LinearLayout get() = findViewById(R.id.scrimView)!!
val Activity.scrimHintTextView: TextView get() = findViewById(R.id.scrimHintTextView)!!
