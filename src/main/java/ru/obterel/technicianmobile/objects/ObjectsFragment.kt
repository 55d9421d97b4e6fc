/*
 * Shows a swipe-to-refresh list of facilities and acts as the view half of a presenter pair
 * obtained from Kodein. onStart builds a presenter from the stored credentials and runs its init
 * on a background thread, and the presenter reports back through the View methods, which post
 * their view work to the UI thread through the activity. The objects list is shared by reference
 * with the adapter, refilled on the UI thread, and indexed by adapter position when a row is
 * tapped to open ObjectActivity.
 */
package ru.obterel.technicianmobile.objects

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.concurrent.thread

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.factory2

import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.facility.ObjectActivity
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.utils.clenchVertically
import ru.obterel.technicianmobile.utils.unclenchVertically

class ObjectsFragment : Fragment(), ObjectsContract.View, KodeinAware {
    override val kodein by closestKodein()

    private lateinit var credentials: Credentials
    private lateinit var presenter: ObjectsContract.Presenter
    private lateinit var refresher: SwipeRefreshLayout
    /**
     * Wall-clock millis of the last switch to refreshing, used to keep the spinner up for a
     * minimum time.
     */
    private var refreshingStartTime = 0L
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ObjectsRecyclerViewAdapter
    /**
     * Backing list handed to the adapter by reference; it is mutated in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val objects = ArrayList<Facility>()
    lateinit var settingPane: View
    private lateinit var updateTimeTextView: TextView
    /**
     * Created with the fragment, so it posts to that thread's looper; only setUpdateTime uses it,
     * for its delayed label change.
     */
    private val handler = Handler()
    private var scrollListener: RecyclerView.OnScrollListener? = null

    fun setCredentials (credentials: Credentials) {
        this.credentials = credentials
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_objects, container, false)

        recyclerView = rootView.findViewById(R.id.recyclerView)!!
        refresher = rootView.findViewById(R.id.refresher)!!
        settingPane = rootView.findViewById(R.id.settingPane)!!
        updateTimeTextView = rootView.findViewById(R.id.updateTimeTextView)!!

        recyclerViewAdapter = ObjectsRecyclerViewAdapter(objects)
        recyclerViewAdapter.setOnClickListener(::onClick)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = recyclerViewAdapter

        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener { onRefresh() }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        val factory: (ObjectsContract.View, Credentials) -> ObjectsContract.Presenter by kodein.factory2()
        // A new presenter is made on every start, and onStop destroys it. setCredentials must be
        // called before this or the lateinit read throws.
        presenter = factory(this, credentials)
        // Callbacks triggered from init therefore run off the main thread, which is why the View
        // methods below hop to the UI thread.
        thread {
            presenter.init()
        }
        // Hides the settings pane while scrolling down and shows it again when scrolling up. One
        // listener for the fragment's life, so a start neither adds another nor loses the state of
        // the pane it has collapsed.
        scrollListener = scrollListener ?: object : RecyclerView.OnScrollListener() {
            var visible = true
            var animating = false
            // Captured from the pane on its first collapse and reused for every later expand,
            // which always follows a collapse, so it is set by then.
            var height: Int? = null
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // animating drops further triggers until the running animation ends. Example: a 12
                // px downward scroll with the pane shown collapses it; a later 5 px upward scroll
                // (dy -5) expands it back to the saved height.
                if (dy <= 0 && !visible && !animating) {
                    animating = true
                    visible = true
                    settingPane.unclenchVertically(height!!) {
                        animating = false
                    }
                } else if (dy > 0 && visible && !animating) {
                    if (height == null)
                        height = settingPane.height
                    animating = true
                    visible = false
                    settingPane.clenchVertically {
                        animating = false
                    }
                }
            }
        }
        // Removing first keeps the single listener registered once, however many times onStart
        // runs.
        recyclerView.removeOnScrollListener(scrollListener!!)
        recyclerView.addOnScrollListener(scrollListener!!)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart, which makes a fresh presenter on the next start.
        presenter.onDestroy()
    }

    internal fun onClick (view: View) {
        val intent = Intent (context, ObjectActivity::class.java)
        val position = recyclerView.getChildAdapterPosition(view)
        // A row tapped after a data change, before the list is laid out again, has no position.
        if (position == RecyclerView.NO_POSITION) return
        val obj = objects[position]
        val data = Bundle()
        // Both values are serialized into the extras under the keys the opened activity reads.
        data.putSerializable("credentials", credentials)
        data.putSerializable("object", obj)
        intent.putExtras(data)
        startActivity(intent)
    }

    private fun onRefresh () {
        presenter.startRefreshing()
    }

    override var isRefreshing: Boolean
        get() = refresher.isRefreshing
        set(value) {
            if (value) {
                // Only the start time is set here; the spinner itself changes on the UI thread.
                refreshingStartTime = System.currentTimeMillis()
                activity?.runOnUiThread {
                    refresher.isRefreshing = true
                }
            } else {
                val time = System.currentTimeMillis() - refreshingStartTime
                // Keep the refresh indicator visible for at least 1.5 seconds
                if (time < 1500) {
                    activity?.runOnUiThread {
                        // The delayed call re-enters this setter with false; by then at least 1500
                        // ms have passed, so it takes the else branch. Example: a refresh ending
                        // after 400 ms waits 1100 ms more before the spinner hides.
                        Handler().postDelayed({isRefreshing = false}, 1500 - time)
                    }
                } else {
                    activity?.runOnUiThread {
                        refresher.isRefreshing = false
                    }
                }
            }
        }

    override fun updateObjectsList(objectsList: List<Facility>) {
        activity?.runOnUiThread {
            // Goes through the setter, so the minimum spinner time still applies even as the rows
            // are swapped at once.
            isRefreshing = false
            objects.clear()
            objects.addAll(objectsList)
            recyclerViewAdapter.notifyDataSetChanged()
        }
    }

    override fun setUpdateTime(time: Long) {
        val currentTime = System.currentTimeMillis()
        val date  = Date(time)
        val dateFormat  = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val out: String  = dateFormat.format(date)
        activity?.runOnUiThread {
            // -1 marks that nothing has been saved, so the formatted date is ignored.
            if (time == -1L)
                updateTimeTextView.text = "Нет сохранённых данных"
            else if(currentTime - time > 60000)
                updateTimeTextView.text = "Обновлено: $out"
            else {
                // Drops any pending label change from an earlier call so an older timestamp cannot
                // overwrite this one.
                handler.removeCallbacksAndMessages(null)
                updateTimeTextView.text = "Обновлено: меньше минуты назад"
                handler.postDelayed({
                    updateTimeTextView.text = "Обновлено: $out"
                }, time + 60000 - currentTime)
            }
        }
    }

    override fun showErrorMessage(message: String) {
        activity?.runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
