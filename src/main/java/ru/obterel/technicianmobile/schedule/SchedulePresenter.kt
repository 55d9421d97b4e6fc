/*
 * Keeps the latest schedule and object list delivered by the repositories' listeners, and redraws
 * the view sorted by the chosen comparator. init restores the saved sorting, shows the cached
 * schedule, starts a 10-second poll and asks for a location. Answers come back through the
 * listeners set in the init block, not through the request callbacks. Selecting an entry is
 * checked against the object list and the last location before the service dialog opens. onDestroy
 * releases both repositories and cancels the timer.
 */
package ru.obterel.technicianmobile.schedule

import android.location.Location
import android.os.Bundle
import java.util.Timer

import ru.obterel.technicianmobile.models.BasicServiceConfiguration
import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.ScheduleEntry
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.schedule.ScheduleRepository
import ru.obterel.technicianmobile.schedule.Comparators.AddressFirstScheduleComparator
import ru.obterel.technicianmobile.schedule.Comparators.DateFirstComparator
import ru.obterel.technicianmobile.schedule.Comparators.NameFirstScheduleComparator
import ru.obterel.technicianmobile.utils.Preferences
import ru.obterel.technicianmobile.utils.schedule

/**
 * Посредник между [ScheduleContract.View] и репозиториями [ScheduleRepository] и [ObjectsRepository]:
 * график ТО, его сортировка и постановка объекта из графика на обслуживание
 */
class SchedulePresenter(
    private val view: ScheduleContract.View,
    private val scheduleRepository: ScheduleRepository,
    private val objectsRepository: ObjectsRepository,
    private val preferences: Preferences
) : ScheduleContract.Presenter {

    /**
     * Stored unsorted; each redraw sorts a new copy with comparator.
     */
    private var schedule: List<ScheduleEntry> = ArrayList()
    /**
     * Objects currently on service. It stays empty until the first objects answer, so early
     * selections are not refused by the on-service check.
     */
    private var objects: List<Facility> = ArrayList()
    /**
     * Holds the last fix received; while it is null, the view's last known location is used
     * instead.
     */
    private var lastKnownLocation: Location? = null

    private var sorting: Sorting = Sorting.BY_ADDRESS
    override val currentSorting: Sorting
        get() = sorting

    /**
     * Must stay in step with sorting; init and onSortingChanged always change both together.
     */
    private var comparator: Comparator<ScheduleEntry> = AddressFirstScheduleComparator

    private val timer = Timer()

    /**
     * The listeners are in place before init sends the first requests.
     */
    init {
        scheduleRepository.setOnScheduleUpdated(this::onScheduleUpdated)
        scheduleRepository.setOnServiceRejectedListener(this::onServiceRejected)
        objectsRepository.setOnObjectListUpdated(this::onObjectsListUpdated)
    }

    override fun init() {
        // With no saved sorting, the presenter falls back to sorting by address, which matches the
        // field's initial value.
        sorting = preferences.scheduleSorting ?: Sorting.BY_ADDRESS
        comparator = getComparator(sorting)
        // Shows the schedule the repository already holds, before the first poll answers; this
        // also clears the refreshing indicator.
        onScheduleUpdated(scheduleRepository.schedule)
        // Каждые 10 секунд запрашиваются график и объекты; ответы приходят через слушателей
        timer.schedule(0, 10000, this::onTick)
        // The presenter is the location listener, so onLocationChanged stores the fix.
        view.requestLocationUpdate(this)
    }

    internal fun onTick() {
        // The callbacks are empty, so a failed poll is not reported; results arrive through the
        // listeners.
        scheduleRepository.sendScheduleRequest {}
        objectsRepository.sendObjectsListRequest {}
    }

    override fun startRefreshing() {
        view.isRefreshing = true
        scheduleRepository.sendScheduleRequest {
            // Only failure is handled here. On success, onScheduleUpdated clears the indicator
            // when the answer arrives.
            if (!it) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.isRefreshing = false
            }
        }
        // Refreshes the objects as well, so the on-service check uses current data.
        objectsRepository.sendObjectsListRequest {}
    }

    override fun onSortingChanged(sorting: Sorting) {
        // Choosing the current sorting again skips both the save and the redraw.
        if (this.sorting == sorting) return
        this.sorting = sorting
        preferences.scheduleSorting = sorting
        comparator = getComparator(sorting)
        view.updateSchedule(schedule.sortedWith(comparator))
    }

    /**
     * when has no else branch, so a new Sorting value will not compile until it gets a comparator.
     */
    private fun getComparator(sorting: Sorting): Comparator<ScheduleEntry> = when (sorting) {
        Sorting.BY_NAME -> NameFirstScheduleComparator
        Sorting.BY_ADDRESS -> AddressFirstScheduleComparator
        Sorting.BY_DATE -> DateFirstComparator
    }

    /**
     * Те же проверки, что у поручений и заявок: объект не на обслуживании и, если задано
     * расстояние, техник рядом с объектом
     */
    override fun onItemSelected(schedule: ScheduleEntry) {
        // Matched by id only, against the list from the last objects answer.
        if (objects.any { it.id == schedule.objectId }) {
            view.showErrorMessage("Объект уже на обслуживании")
            return
        }
        val distance = schedule.distance
        // A null or zero distance means no limit, and the dialog opens at once.
        if (distance != null && distance != 0) {
            val location = lastKnownLocation ?: view.getLastKnownLocation()
            if (location == null) {
                view.showErrorMessage("Не удалось проверить расстояние до объекта: отсутствуют данные о текущем местоположении. Попробуйте позже")
                // Requests a fresh location so that a later tap can pass this check.
                view.requestLocationUpdate(this)
                return
            }
            val lat = schedule.latitude
            val lon = schedule.longitude
            // If coordinates are missing, an error is shown but the dialog still opens: the
            // distance check is skipped rather than failed.
            if (lat != null && lon != null) {
                val objectLocation = Location("")
                objectLocation.latitude = lat
                objectLocation.longitude = lon
                // distanceTo gives metres, so distance is compared as metres. For example, with a
                // limit of 500, 620 m is refused and 480 m passes.
                if (objectLocation.distanceTo(location) > distance) {
                    view.showErrorMessage("Объект слишком далеко")
                    return
                }
            } else
                view.showErrorMessage("Не удалось проверить расстояние до объекта: координаты объекта отсутствуют")
        }
        // Диалог отдаёт время в секундах и режим обслуживания
        view.showDialog(schedule.allocatedTime) { time, type ->
            scheduleRepository.sendServiceRequest(BasicServiceConfiguration(schedule.objectId, time, type)) {
                // Only a failure to send is shown here; a refusal arrives through
                // onServiceRejected.
                if (!it) view.showErrorMessage("Не удалось выполнить запрос")
            }
        }
    }

    internal fun onScheduleUpdated(scheduleData: DataWrapper<List<ScheduleEntry>>) {
        // The list is replaced whole, not merged.
        schedule = scheduleData.data
        view.updateSchedule(schedule.sortedWith(comparator))
        view.setUpdateTime(scheduleData.updateTime)
        view.isRefreshing = false
    }

    internal fun onObjectsListUpdated(objectsData: DataWrapper<List<Facility>>) {
        // The list is only stored and not redrawn, because objects affect selection alone.
        objects = objectsData.data
    }

    internal fun onServiceRejected() {
        view.showErrorMessage("Постановка на обслуживание отклонена")
    }

    override fun onLocationChanged(location: Location) {
        // Updates stop after one fix. A new request is made only at init, or when no location is
        // known at selection time.
        lastKnownLocation = location
        view.stopLocationUpdates()
    }

    override fun onProviderDisabled(provider: String) { }

    override fun onProviderEnabled(provider: String) { }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    /**
     * Timer.cancel does not interrupt a tick that is already running.
     */
    override fun onDestroy() {
        scheduleRepository.onDestroy()
        objectsRepository.onDestroy()
        timer.cancel()
    }
}
