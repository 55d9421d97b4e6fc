/*
 * Mediates between the tasks screen and the task and object repositories. The constructor
 * registers repository callbacks, so every response, whether polled or requested manually, arrives
 * through onTaskListUpdated or onObjectsListReceived. init() must run next: it restores the saved
 * sorting, pushes the cached tasks, and starts a timer that fires at once and then every 10
 * seconds. Each task update is kept unsorted and sent to the view as a copy sorted with the
 * current comparator; a sorting change re-sorts that cached list and persists the choice.
 * onDestroy releases both repositories and cancels the timer.
 */
package ru.obterel.technicianmobile.tasks

import java.util.Timer

import ru.obterel.technicianmobile.models.DataWrapper
import ru.obterel.technicianmobile.models.Facility
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.tasks.Comparators.AddressFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.CompleteFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.ConfirmedFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.NameFirstComparator
import ru.obterel.technicianmobile.tasks.Comparators.TimeFirstComparator
import ru.obterel.technicianmobile.utils.Preferences
import ru.obterel.technicianmobile.utils.schedule

/**
 * Главный класс-посредник между [TasksContract.View] и репозиториями [TasksRepository] и [ObjectsRepository]
 */
class TasksPresenter(
    private val view: TasksContract.View,
    private val tasksRepository: TasksRepository,
    private val objectsRepository: ObjectsRepository,
    private val preferences: Preferences
) : TasksContract.Presenter {

    /**
     * Holds the latest unsorted task list, so a sorting change can re-sort it without a new
     * request.
     */
    private var tasks: List<Task> = ArrayList()
    private var objects: List<Facility> = ArrayList()

    private var sorting: Sorting = Sorting.BY_ADDRESS
    override val currentSorting: Sorting
        get() = sorting

    /**
     * Always reassigned together with sorting, through getComparator, so the two never disagree.
     */
    private var comparator: Comparator<Task> = AddressFirstComparator

    /**
     * Once onDestroy cancels it, this Timer cannot schedule again, so calling init afterwards
     * would throw IllegalStateException.
     */
    private var timer: Timer = Timer()

    init {
        // Registered at construction, so a response that arrives before init() already updates the
        // view.
        tasksRepository.setOnTaskListUpdated { tasksData -> onTaskListUpdated(tasksData) }
        objectsRepository.setOnObjectListUpdated { objectsData -> onObjectsListReceived(objectsData) }
    }

    override fun init() {
        // Загружаем сохраненное в преференсах состояние сортировки
        sorting = preferences.tasksSorting ?: Sorting.BY_ADDRESS
        comparator = getComparator(sorting)

        //Инициализируем задачи в данными из последней версии репозитория [TasksRepository]
        onTaskListUpdated(tasksRepository.getTasks())

        // каждые 10 секунд выполняется тик -> запрос на получение задач и объектов.
        timer.schedule(0, 10000) { onTick() }
    }

    /**
     * При каждом срабатывании [Timer]'а отправляются запросы на получение задач и объектов
     */
    internal fun onTick() {
        // Empty callbacks mean a failed periodic request is simply ignored; successful data still
        // arrives through the callbacks registered in the constructor.
        tasksRepository.sendTaskListRequest {}
        objectsRepository.sendObjectsListRequest {}
    }

    /**
     * Отправляются запросы на получение задач и объектов
     */
    override fun startRefreshing() {
        // The spinner is cleared here only on task-request failure; on success, onTaskListUpdated
        // clears it. The outcome of the objects request never affects the spinner.
        view.setRefreshing(true)
        tasksRepository.sendTaskListRequest {
            if (!it) {
                view.showErrorMessage("Не удалось выполнить запрос")
                view.setRefreshing(false)
            }
        }
        objectsRepository.sendObjectsListRequest {}
    }

    override fun onSortingChanged(sorting: Sorting) {
        // Re-selecting the current sorting writes nothing to preferences and triggers no re-sort.
        if (this.sorting == sorting) return
        this.sorting = sorting
        preferences.tasksSorting = sorting
        comparator = getComparator(sorting)
        view.updateTasksList(tasks.sortedWith(comparator))
    }

    /**
     * The when has no else branch, so a new Sorting constant will not compile until it gets a
     * comparator here.
     */
    private fun getComparator(sorting: Sorting): Comparator<Task> = when (sorting) {
        Sorting.BY_ADDRESS -> AddressFirstComparator
        Sorting.BY_NAME -> NameFirstComparator
        Sorting.BY_TIME -> TimeFirstComparator
        Sorting.CONFIRMED_FIRST -> ConfirmedFirstComparator
        Sorting.COMPLETE_FIRST -> CompleteFirstComparator
    }

    /**
     * Each update replaces the cached tasks, pushes a freshly sorted copy and the data's update
     * time, and always stops the refresh indicator.
     */
    internal fun onTaskListUpdated(tasksData: DataWrapper<List<Task>>) {
        println(tasksData)
        this.tasks = tasksData.data
        view.updateTasksList(tasks.sortedWith(comparator))
        view.setUpdateTime(tasksData.updateTime)
        view.setRefreshing(false)
    }

    internal fun onObjectsListReceived(objectsData: DataWrapper<List<Facility>>) {
        println(objectsData)
        this.objects = objectsData.data
    }

    override fun onDestroy() {
        tasksRepository.onDestroy()
        objectsRepository.onDestroy()
        timer.cancel()
    }
}
