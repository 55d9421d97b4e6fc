/*
 * Lists the images passed in the "images" extra as (path, description) pairs, shows the username
 * as the title and opens ImageActivity for a tapped row. While in front it watches the shared
 * protocol connection and keeps a status line in step with its callbacks.
 */
package ru.obterel.technicianmobile.attachments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.rubegprotocol.watchers.ConnectionWatcher
import ru.obterel.technicianmobile.R

class AttachmentsActivity : AppCompatActivity(), ConnectionWatcher {

    private lateinit var recyclerViewAdapter: AttachmentsRecyclerViewAdapter
    private lateinit var imagesList: List<Pair<String, String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachments)

        // The extra must hold a serializable list of pairs; in each pair the first item is the
        // image path and the second is its description.
        imagesList = intent.getSerializableExtra("images") as List<Pair<String, String>>

        // The empty-state view stays visible only when the list has no items.
        if (imagesList.size > 0)
            findViewById<FrameLayout>(R.id.noContentView).visibility = View.GONE

        findViewById<TextView>(R.id.titleTextView).text =
            intent.getStringExtra("username")

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        recyclerViewAdapter = AttachmentsRecyclerViewAdapter(this, imagesList)
        recyclerViewAdapter.setOnClickListener(this::onClick)

        findViewById<RecyclerView>(R.id.recyclerView).adapter = recyclerViewAdapter
    }

    /**
     * After subscribing, the status is set from the current connection state, so it is correct
     * before any callback arrives.
     */
    override fun onResume() {
        super.onResume()
        RubegProtocol.sharedInstance.subscribe(this)
        if (RubegProtocol.sharedInstance.isConnected)
            onConnectionEstablished()
        else
            onConnectionLost()
    }

    override fun onStop() {
        super.onStop()
        RubegProtocol.sharedInstance.unsubscribe(this)
    }

    /**
     * These callbacks may arrive off the main thread, so the view updates are posted to the UI
     * thread.
     */
    override fun onConnectionLost() {
        runOnUiThread {
            findViewById<TextView>(R.id.statusTextView).text = "Ожидание соединения"
        }
    }

    override fun onConnectionEstablished() {
        runOnUiThread {
            findViewById<TextView>(R.id.statusTextView).text = "Соединение установлено"
        }
    }

    /**
     * Maps the clicked row view back to its adapter position, then passes that pair's path and
     * description to ImageActivity.
     */
    fun onClick(view: View) {
        val position: Int = findViewById<RecyclerView>(R.id.recyclerView)
            .getChildAdapterPosition(view)
        val imageURI: String = imagesList[position].first
        val imageDescription: String = imagesList[position].second

        val intent = Intent(this, ImageActivity::class.java)
        val bundle = Bundle()
        bundle.putString("image", imageURI)
        bundle.putString("description", imageDescription)
        intent.putExtras(bundle)
        startActivity(intent)

    }

}
