package ru.obterel.technicianmobile

import android.app.Application
import android.content.res.Resources
import androidx.room.Room
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.LazyKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.factory
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.task.TaskContract
import ru.obterel.technicianmobile.task.TaskPresenter

class TechnicianApplication : Application(), KodeinAware {

    /**
     * Kodein.lazy defers building the container until the first lookup, so nothing below runs
     * during Application creation.
     */
    override val kodein: LazyKodein = Kodein.lazy {
        // A singleton binding means the whole process shares one RubegProtocol instance.
        bind() from singleton { RubegProtocol.getSharedInstance() }
        bind<Toaster>() with singleton { AndroidToaster(this@TechnicianApplication) }
        // Room needs an unbroken migration chain from an installed schema version to the current
        // one. Without a fallback to destructive migration, opening a database on a version below
        // 3 fails. A new schema version needs a new migration here and in the list below.
        bind<RubegDatabase>() with singleton {
            Room.databaseBuilder(this@TechnicianApplication, RubegDatabase::class.java, "rubeg-database")
                .addMigrations(
                    migrationFrom3To4,
                    migrationFrom4To5,
                    migrationFrom5To6,
                    migrationFrom6To7,
                    migrationFrom7To8,
                    migrationFrom8To9,
                    migrationFrom9To10,
                    migrationFrom10To11,
                    migrationFrom11To12,
                    migrationFrom12To13,
                    migrationFrom13To14,
                    migrationFrom14To15,
                    migrationFrom15To16,
                    migrationFrom16To17
                )
                .build()
        }
        // This is a factory, so every lookup builds a new client for the given Credentials. A null
        // rubegApiUrl, deviceNumber or deviceSecret throws NullPointerException.
        bind<HTTPClient>() with factory { credentials: Credentials -> KtorHTTPClient(kodein, credentials.rubegApiUrl!!, credentials.deviceNumber!!, credentials.deviceSecret!!) }
        bind<ExceptionParser>() with factory { resources: Resources -> AndroidExceptionParser(this@TechnicianApplication) }
        // The first three dependencies come from bindings that take the device number as their
        // argument. The last two come from bindings that take the whole Credentials. The argument
        // type picks which binding matches.
        bind<TasksRepository>() with factory { credentials: Credentials -> TasksRepository(with(credentials.deviceNumber!!).instance(), with(credentials.deviceNumber!!).instance(), with(credentials.deviceNumber!!).instance(), with(credentials).instance(),
            with(credentials).instance(), BuildConfig.VERSION_NAME) }
        bind<AuthRepository>() with factory { credentials: Credentials -> AuthRepository(with(credentials).instance()) }
        bind<ObjectsRepository>() with factory { credentials: Credentials -> ObjectsRepository(with(credentials.deviceNumber!!).instance(), with(credentials.deviceNumber!!).instance(), with(credentials).instance(), BuildConfig.VERSION_NAME) }
        bind<ImagesRepository>() with factory { credentials: Credentials -> ImagesRepository(with(credentials).instance(), BuildConfig.VERSION_NAME) }
        bind<TaskListPresenter>() with factory { view: TaskListContract.View, credentials: Credentials -> TaskListPresenter(view, with(credentials).instance(), with(credentials).instance()) }
        // The first instance() takes no argument, so it resolves a binding that is independent of
        // Credentials.
        bind<TaskPresenter>() with factory { view: TaskContract.View, task: Task, credentials: Credentials -> TaskPresenter(view, task, credentials, instance(), instance(arg = credentials), instance(arg = credentials)) }
        bind<AssignableObjectsPresenter>() with factory { view: AssignableObjectsContract.View, credentials: Credentials -> AssignableObjectsPresenter(view, with(credentials).instance(), instance(), instance(), instance()) }
        bind<CreateObjectPresenter>() with factory { view: CreateObjectContract.View, credentials: Credentials -> CreateObjectPresenter(view, instance(), credentials) }
        bind<AuthPresenter>() with factory { view: AuthContract.View, credentials: Credentials -> AuthPresenter(view, with(credentials).instance(), instance()) }
        bind<VersionPresenter>() with factory { view: VersionContract.View, credentials: Credentials -> VersionPresenter(view, instance()) }
        bind<VersionRepository>() with factory { credentials: Credentials -> VersionRepository(credentials, BuildConfig.VERSION_NAME) }
    }

}
