/*
 * Keeps the view's request list sorted and refreshed. Listeners set up at construction send
 * repository data to onRequestListUpdated and onObjectsListUpdated, and every request list is
 * sorted with the comparator for the current Sorting before the view gets it. init restores the
 * saved sorting, shows the repository's current requests and starts timed polling of both
 * repositories. startRefreshing polls by hand with a refresh indicator, and onDestroy releases
 * both repositories and cancels the timer.
 */
package ru.obterel.technicianmobile.requests

import java.util.Comparator
import java.util.Timer

import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.Request
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.requests.RequestsRepository
import ru.obterel.technicianmobile.requests.Comparators.AddressFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.CompleteFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.ConfirmedFirstComparator
import ru.obterel.technicianmobile.requests.Comparators.NameFirstComparator
import ru.obterel.technicianmobile.utils.Preferences
import ru.obterel.technicianmobile.utils.schedule

class RequestsPresenter(
        private val view: RequestsContract.View,
        private val requestsRepository: RequestsRepository,
        private val objectsRepository: ObjectsRepository,
        private val preferences: Preferences) : RequestsContract.Presenter
{

    // Unsorted list as it came from the repository; it is kept so a sorting change can re-sort
    // without a fetch.
    private var requestList: List<Request> = ArrayList()

    private var objectList: List<Facility> = ArrayList()

    private var sorting: Sorting = Sorting.BY_ADDRESS

    // Stays in step with sorting because it is always set through getComparator.
    private var comparator: Comparator<Request> = AddressFirstComparator

    private var timer = Timer()


    // The listeners are set up at construction, so updates that arrive before init() are shown
    // with the default address sorting.
    init {
        requestsRepository.setOnRequestListUpdated(this::onRequestListUpdated)
        objectsRepository.setOnObjectListUpdated(this::onObjectsListUpdated)
    }


    override val currentSorting: Sorting get() = sorting


    override fun init() {
        // Uses BY_ADDRESS when no sorting has been saved.
        sorting = preferences.requestsSorting ?: Sorting.BY_ADDRESS

        comparator = getComparator(sorting)

        // Shows the repository's current data at once instead of waiting for the first network
        // reply.
        onRequestListUpdated(requestsRepository.getRequests())

        // Runs onTick on the timer's thread; results come back through the listeners set up in the
        // init block.
        timer.schedule(0, 10000) {
            onTick()
        }
    }


    override fun startRefreshing() {
        // On success the indicator is cleared by onRequestListUpdated when the new list arrives;
        // this callback clears it only on failure.
        view.isRefreshing = true

        requestsRepository.sendRequestsListRequest { success ->
            if (!success) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isRefreshing = false
            }
        }
        objectsRepository.sendObjectsListRequest {  }
    }


    private fun onTick() {

        // Background polls ignore the outcome, so a failed poll shows no message.
        requestsRepository.sendRequestsListRequest {  }

        objectsRepository.sendObjectsListRequest {  }
    }


    override fun onSortingChanged(sorting: Sorting) {
        // Picking the current sorting again skips both saving and redrawing.
        if (this.sorting == sorting) return

        this.sorting = sorting

        preferences.requestsSorting = sorting

        comparator = getComparator(sorting)

        // Re-sorts the stored list only; no network request is made.
        view.updateRequestsList(requestList.sortedWith(comparator))
    }


    private fun getComparator(sorting: Sorting): Comparator<Request> =
            when (sorting) {
                Sorting.BY_NAME -> NameFirstComparator
                Sorting.BY_ADDRESS -> AddressFirstComparator
                Sorting.CONFIRMED_FIRST -> ConfirmedFirstComparator
                Sorting.COMPLETE_FIRST -> CompleteFirstComparator
            }


    private fun onRequestListUpdated(requestsData: DataWrapper<List<Request>>) {

        println(requestsData)

        requestList = requestsData.data

        // sortedWith returns a new list, so requestList stays in repository order.
        view.updateRequestsList(requestList.sortedWith(comparator))

        view.setUpdateTime(requestsData.updateTime)

        // Ends the refresh indicator started by startRefreshing.
        view.isRefreshing = false
    }


    private fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {

        println(objectsData)

        objectList = objectsData.data
    }


    override fun onDestroy() {
        requestsRepository.onDestroy()
        objectsRepository.onDestroy()
        timer.cancel()
    }

}
