/*
 * Shows a fixed list of responsible people together with the connection state of the shared
 * protocol. The list is read once from the intent and given to the fragment when its view exists.
 * The activity watches the protocol from onResume to onStop and rewrites the status line on each
 * change.
 */
package ru.obterel.technicianmobile

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.facility.ResponsibleFragment
import ru.obterel.technicianmobile.models.Responsible

/**
 * Shows the responsible people handed over in the "responsibleList" extra; a tap on one opens the
 * call dialog. The list comes from the opening screen, so a pull to refresh only ends the
 * indicator.
 */
class ResponsibleListActivity : AppCompatActivity(), ConnectionWatcher {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_responsible_list)
        findViewById<TextView>(R.id.titleTextView)!!.text = intent.getStringExtra("username")

        @Suppress("UNCHECKED_CAST")
        val responsibleList = intent.getSerializableExtra("responsibleList") as? List<Responsible> ?: listOf()
        val fragment = ResponsibleFragment()
        fragment.setOnRefreshListener { fragment.isRefreshing = false }
        // The list is handed over only after the fragment reports its view created, which happens
        // after the commit below.
        fragment.onViewCreated = { fragment.updateResponsibleList(responsibleList) }
        supportFragmentManager.beginTransaction()
            .replace(R.id.responsibleContainer, fragment)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        RubegProtocol.sharedInstance.subscribe(this)
        // Subscribing only reports later changes, so the current state is shown at once.
        if (RubegProtocol.sharedInstance.isConnected) onConnectionEstablished() else onConnectionLost()
    }

    override fun onStop() {
        super.onStop()
        RubegProtocol.sharedInstance.unsubscribe(this)
    }

    override fun onConnectionEstablished() {
        // The view is touched only through runOnUiThread, since watcher callbacks may come from
        // another thread.
        runOnUiThread { findViewById<TextView>(R.id.statusTextView)!!.text = "Соединение установлено" }
    }

    override fun onConnectionLost() {
        runOnUiThread { findViewById<TextView>(R.id.statusTextView)!!.text = "Ожидание соединения" }
    }
}
