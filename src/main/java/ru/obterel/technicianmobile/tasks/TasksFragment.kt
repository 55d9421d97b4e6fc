/*
 * Hosts a two-page pager (task list at position 0, task map at position 1) and serves as the view
 * side of the tasks presenter contract. A floating button switches the pager between the two
 * pages. Presenter output reaches whichever child pages the adapter has instantiated, and updates
 * are posted to the UI thread first. setCredentials must run before onStart, which builds a
 * presenter from this view and those credentials; onStop tears that presenter down. Selecting a
 * task opens TaskActivity with the task and credentials as extras.
 */
package ru.obterel.technicianmobile.tasks

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.concurrent.thread
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import org.kodein.di.generic.factory2
import ru.obterel.technicianmobile.NonSwipeableViewPager
import ru.obterel.technicianmobile.R
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.task.TaskActivity

/**
 * Tasks fragment
 */
class TasksFragment() : Fragment(), TasksContract.View, KodeinAware {
    /**
     * Resolved lazily from the nearest enclosing Kodein container. It is only read when factory2
     * runs in onStart.
     */
    override val kodein: Kodein by closestKodein()

    private lateinit var credentials: Credentials
    fun setCredentials(credentials: Credentials) {
        this.credentials = credentials
    }

    private lateinit var presenter: TasksContract.Presenter
    /**
     * Stays null until the adapter instantiates the list page. Until then, forwarded calls do
     * nothing and isRefreshing reports false.
     */
    private var listView: TasksListFragment? = null
    private var mapView: TasksMapFragment? = null
    private lateinit var pagerAdapter: ContentPagerAdapter

    private lateinit var changeViewButton: FloatingActionButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        val view = inflater.inflate(R.layout.fragment_tasks, container, false)

        changeViewButton = view.findViewById(R.id.changeViewButton)
        changeViewButton.setOnClickListener { onChangeViewButtonClick(it) }

        pagerAdapter = ContentPagerAdapter(childFragmentManager)
        val viewPager = view.findViewById<NonSwipeableViewPager>(R.id.tasksPager)
        viewPager.adapter = pagerAdapter

        return view
    }

    override fun onStart() {
        super.onStart()
        // The icon is taken from the page that is showing now, so after a restart it still matches
        // the page the pager kept.
        val buttonResourceId = if (requireView().findViewById<NonSwipeableViewPager>(R.id.tasksPager).currentItem == 0) {
            R.drawable.go_to_map
        } else {
            R.drawable.go_to_list
        }
        changeViewButton.setImageResource(buttonResourceId)
        // A new presenter is built on every start and torn down in onStop. It is initialised off
        // the main thread, so presenter callbacks can arrive on a background thread.
        // setCredentials must be called before this point, or the lateinit read throws.
        val factory by factory2<TasksContract.View, Credentials, TasksContract.Presenter>()
        presenter = factory(this, credentials)
        thread {
            presenter.init()
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends the presenter made in the matching onStart; the next onStart builds a new one.
        presenter.onDestroy()
    }

    private fun onChangeViewButtonClick(view: View) {
        // Page 0 moves to 1 and gets the list icon, and any other page moves to 0 and gets the map
        // icon. The icon therefore names the page that is not shown.
        if (requireView().findViewById<NonSwipeableViewPager>(R.id.tasksPager).currentItem == 0) {
            requireView().findViewById<NonSwipeableViewPager>(R.id.tasksPager).setCurrentItem(1)
            changeViewButton.setImageResource(R.drawable.go_to_list)
        } else {
            requireView().findViewById<NonSwipeableViewPager>(R.id.tasksPager).setCurrentItem(0)
            changeViewButton.setImageResource(R.drawable.go_to_map)
        }
    }

    override fun onSortButtonClick(view: View) {
        val currentSorting = presenter.currentSorting
        val sortingDialogFragment = SortingDialogFragment(currentSorting)
        // The dialog passes the chosen sorting straight to this presenter's onSortingChanged.
        sortingDialogFragment.onSubmit(presenter::onSortingChanged)
        requireActivity().supportFragmentManager.let { sortingDialogFragment.show(it, "SortingDialogFragment") }
    }

    override fun onRefresh() {
        presenter.startRefreshing()
    }

    override fun isRefreshing(): Boolean {
        // Returns false when the list page has not been created yet.
        return listView?.isRefreshing() ?: false
    }

    override fun setRefreshing(value: Boolean) {
        listView?.setRefreshing(value)
    }

    override fun updateTasksList(tasksList: List<Task>) {
        // Posted to the UI thread because presenter callbacks can come from a background thread.
        // If the fragment has no activity, the update is dropped.
        activity?.runOnUiThread {
            listView?.updateTasksList(tasksList)
            mapView?.updateTasksList(tasksList)
        }
    }

    override fun setUpdateTime(time: Long) {
        activity?.runOnUiThread { listView?.setUpdateTime(time) }
    }

    override fun onItemSelected(item: Task) {
        val intent = Intent(requireActivity(), TaskActivity::class.java)
        val extras = Bundle()
        extras.putSerializable("task", item)
        // Reads the lateinit field, so this throws if setCredentials was never called.
        extras.putSerializable("credentials", credentials)
        intent.putExtras(extras)
        requireActivity().startActivity(intent)
    }

    override fun showErrorMessage(message: String) {
        activity?.runOnUiThread { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }

    private inner class ContentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            // The page count is fixed at two, and onChangeViewButtonClick relies on that when it
            // toggles between indices 0 and 1.
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                val fragment = TasksListFragment()
                // Each page created here gets this fragment as its parent view.
                fragment.setParentView(this@TasksFragment)
                fragment
            } else {
                val fragment = TasksMapFragment()
                fragment.setParentView(this@TasksFragment)
                fragment
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super.instantiateItem can return a fragment that FragmentStatePagerAdapter restored
            // from saved state without calling getItem. Capturing references here therefore covers
            // both new and restored pages.
            val instance = super.instantiateItem(container, position)

            when (position) {
                0 -> listView = instance as TasksListFragment
                1 -> mapView = instance as TasksMapFragment
            }
            return instance
        }
    }
}
