/*
 * Shows a list of requests in a RecyclerView with pull-to-refresh, a settings pane that collapses
 * on scroll, and a label with the last update time. A swipe, a tap on the sort button or a tap on
 * an item is passed to the RequestsContract.View set through setParentView. That view sends data
 * back through updateRequestsList, setRefreshing and setUpdateTime. The adapter shares requestList
 * by reference, and the handler holds the pending label text until onStop clears it.
 */
package ru.obterel.technicianmobile.requests

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Date
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.utils.clenchVertically
import ru.obterel.technicianmobile.utils.unclenchVertically

class RequestsListView : Fragment() {

    private lateinit var settingPane: View
    /**
     * The adapter holds this same list, so it is only cleared and refilled in place and then
     * followed by notifyDataSetChanged.
     */
    private val requestList: ArrayList<Request> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: RequestsRecyclerViewAdapter
    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var updateTimeTextView: TextView
    /**
     * Time of the last setRefreshing(true), used to keep the spinner shown for at least 1500 ms.
     */
    private var refreshingStartTime: Long = 0

    /**
     * Null until setParentView is called; until then the safe calls drop refresh, sort and item
     * events.
     */
    private var outerView: RequestsContract.View? = null

    /**
     * Used only for the delayed update-time text, so clearing it in onStop or setUpdateTime
     * touches nothing else.
     */
    private val handler: Handler = android.os.Handler()
    private var scrollListener: RecyclerView.OnScrollListener? = null

    fun setParentView(view: RequestsContract.View) {
        this.outerView = view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_requests_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerView)
        refresher = view.findViewById(R.id.refresher)
        settingPane = view.findViewById<ConstraintLayout>(R.id.settingPane)
        updateTimeTextView = view.findViewById(R.id.updateTimeTextView)

        recyclerViewAdapter = RequestsRecyclerViewAdapter(requestList)
        recyclerViewAdapter.setOnClickListener { v -> onItemClick(v) }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = recyclerViewAdapter

        refresher.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))
        refresher.setOnRefreshListener { outerView?.onRefresh() }
        view.findViewById<ImageButton>(R.id.sortButton)
            .setOnClickListener { v -> outerView?.onSortButtonClick(v) }

        return view
    }

    override fun onResume() {
        super.onResume()

        // One listener for the fragment's life, so a resume neither adds another nor loses the
        // state of the pane it has collapsed.
        scrollListener = scrollListener ?: object : RecyclerView.OnScrollListener() {
            // visible tracks whether the pane is shown, and animating blocks a new animation until
            // the current one calls onComplete.
            var visible: Boolean = true
            var animating: Boolean = false
            // Measured once before the first collapse and passed back to unclenchVertically to
            // restore the pane.
            var height: Int? = null

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // height is never null here, because the pane can only be hidden after the other
                // branch has stored it.
                if (dy <= 0 && !visible && !animating) {
                    animating = true
                    visible = true
                    settingPane.unclenchVertically(height!!, onComplete = { animating = false })
                } else if (dy > 0 && visible && !animating) {
                    if (height == null) height = settingPane.height
                    animating = true
                    visible = false
                    settingPane.clenchVertically(onComplete = { animating = false })
                }
            }
        }
        // Removing first makes sure a repeated resume leaves exactly one registration.
        recyclerView.removeOnScrollListener(scrollListener!!)
        recyclerView.addOnScrollListener(scrollListener!!)
    }

    override fun onStop() {
        super.onStop()
        // Drops a pending label update so it does not run after the fragment stops.
        handler.removeCallbacksAndMessages(null)
    }

    fun isRefreshing(): Boolean {
        return refresher.isRefreshing
    }

    /**
     * Выставляет состояние загрузки таблицы.
     * Если попытаться отключить состояние загрузки менее чем через 1.5 секунды с момента
     * включения, отключение будет отложено до истечения 1.5 секунд с момента включения.
     *
     * @param value  Значение, которое будет задано isRefreshing в скором времени.
     */
    fun setRefreshing(value: Boolean) {
        if (value) {
            refreshingStartTime = System.currentTimeMillis()
            activity?.runOnUiThread { refresher.isRefreshing = true }
        } else {
            // For example, if refreshing started 400 ms ago, the difference is 400, so the call
            // repeats after 1100 ms and then takes the else branch.
            val difference = System.currentTimeMillis() - refreshingStartTime
            if (difference < 1500) {
                activity?.runOnUiThread {
                    Handler().postDelayed({ setRefreshing(false) }, 1500 - difference)
                }
            } else {
                activity?.runOnUiThread { refresher.isRefreshing = false }
            }
        }
    }

    fun updateRequestsList(requests: List<Request>) {
        // The spinner still obeys the 1500 ms minimum.
        setRefreshing(false)
        this.requestList.clear()
        this.requestList.addAll(requests)
        recyclerViewAdapter.notifyDataSetChanged()
    }

    fun setUpdateTime(time: Long) {
        val currentTime = System.currentTimeMillis()
        val date = Date(time)
        // Formatted in advance so the delayed task shows the same text.
        val text = SimpleDateFormat("dd.MM.yyyy HH:mm").format(date)
        when {
            // -1 marks that nothing has been saved yet.
            time == -1L -> {
                updateTimeTextView.text = "Нет сохранённых данных"
            }
            currentTime - time > 60 * 1000 -> {
                updateTimeTextView.text = "Обновлено: $text"
            }
            else -> {
                // Only the newest recent time keeps a pending change; for example, data 20 s old
                // shows the recent-update message and switches to the date after 40 s.
                handler.removeCallbacksAndMessages(null)
                updateTimeTextView.text = "Обновлено: меньше минуты назад"
                handler.postDelayed(
                    { updateTimeTextView.text = "Обновлено: $text" },
                    (time + 60 * 1000) - currentTime
                )
            }
        }
    }

    private fun onItemClick(v: View) {
        val index: Int = recyclerView.getChildAdapterPosition(v)
        // A view that is no longer bound, for example during a data change, has no position, so
        // the tap is ignored.
        if (index == RecyclerView.NO_POSITION) return
        val request = requestList[index]
        outerView?.onItemSelected(request)
    }
}
