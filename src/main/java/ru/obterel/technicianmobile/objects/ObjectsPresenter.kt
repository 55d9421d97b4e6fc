/*
 * Feeds the facility list screen from the repository. It registers an update callback at
 * construction and shows the cached list on init. It then polls on a timer and again on
 * startRefreshing. Every list goes through onObjectsListUpdated, and onDestroy stops both timer
 * and repository.
 */
package ru.obterel.technicianmobile.objects

import java.util.Timer

import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.utils.schedule

class ObjectsPresenter internal constructor (
    private val view: ObjectsContract.View,
    private val objectsRepository: ObjectsRepository
) : ObjectsContract.Presenter {

    private var objects: List<Facility> = listOf()
    private var timer = Timer()

    init {
        objectsRepository.setOnObjectListUpdated(this::onObjectsListUpdated)
    }

    override fun init() {
        onObjectsListUpdated(objectsRepository.getObjectList())
        // Cancelling first keeps a repeated init from leaving an older timer polling alongside the
        // new one.
        timer.cancel()
        timer = Timer().apply {
            schedule(0, 10 * 1000, this@ObjectsPresenter::onTick)
        }
    }

    override fun startRefreshing() {
        view.isRefreshing = true
        objectsRepository.sendObjectsListRequest {
            // Only failure is handled here; on success the refreshing flag stays set until
            // onObjectsListUpdated clears it.
            if (!it) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isRefreshing = false
            }
        }
    }

    internal fun onTick() {
        // Background polls ignore the result, so a failed tick shows no error.
        objectsRepository.sendObjectsListRequest { }
    }

    internal fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {
        // User objects are dropped; the stored list keeps repository order, and only the copy sent
        // to the view is sorted by name.
        objects = objectsData.data.filter { e -> !e.userObject}
        view.updateObjectsList(objects.sortedBy { e -> e.name })
        view.setUpdateTime(objectsData.updateTime)
        view.isRefreshing = false
    }

    override fun onDestroy() {
        objectsRepository.onDestroy()
        timer.cancel()
    }
}
