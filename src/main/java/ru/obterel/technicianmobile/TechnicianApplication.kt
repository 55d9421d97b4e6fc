/*
 * Sets up the application-wide Kodein container that the rest of the app asks for its protocol
 * client, database, preferences, repositories and screen presenters. The container is built
 * lazily, on the first read of `kodein`. Protocol, database and preferences are shared singletons.
 * Repositories and presenters are factory bindings, so each lookup passes its arguments
 * (credentials, or a view with extra values) and gets a fresh object.
 */
package ru.obterel.technicianmobile

import android.app.Application
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.LazyKodein
import org.kodein.di.TT
import org.kodein.di.bindings.Factory
import org.kodein.di.generic.bind
import org.kodein.di.generic.factory
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import ru.obterel.rubegprotocol.RubegProtocol
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.facility.ObjectContract
import ru.obterel.technicianmobile.login.LoginContract
import ru.obterel.technicianmobile.main.MainContract
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Task
import ru.obterel.technicianmobile.network.objects.ObjectsRepository
import ru.obterel.technicianmobile.network.requests.RequestsRepository
import ru.obterel.technicianmobile.network.schedule.ScheduleRepository
import ru.obterel.technicianmobile.network.tasks.TasksRepository
import ru.obterel.technicianmobile.network.user.UserRepository
import ru.obterel.technicianmobile.objects.ObjectsContract
import ru.obterel.technicianmobile.request.RequestContract
import ru.obterel.technicianmobile.requests.RequestsContract
import ru.obterel.technicianmobile.schedule.ScheduleContract
import ru.obterel.technicianmobile.splashscreen.SplashScreenContract
import ru.obterel.technicianmobile.task.TaskContract
import ru.obterel.technicianmobile.task.TaskPresenter
import ru.obterel.technicianmobile.tasks.TasksContract
import ru.obterel.technicianmobile.utils.Preferences

class TechnicianApplication : Application(), KodeinAware {

    /**
     * Each migration object is built eagerly with the Application instance, before `onCreate`, one
     * per schema step from 8 up to 17.
     */
    internal val migrationFrom8To9 = MigrationFrom8To9()
    internal val migrationFrom9To10 = MigrationFrom9To10()
    internal val migrationFrom10To11 = MigrationFrom10To11()
    internal val migrationFrom11To12 = MigrationFrom11To12()
    internal val migrationFrom12To13 = MigrationFrom12To13()
    internal val migrationFrom13To14 = MigrationFrom13To14()
    internal val migrationFrom14To15 = MigrationFrom14To15()
    internal val migrationFrom15To16 = MigrationFrom15To16()
    internal val migrationFrom16To17 = MigrationFrom16To17()

    /**
     * `Kodein.lazy` defers running this block until `kodein` is first accessed, so bindings see a
     * fully constructed Application.
     */
    override val kodein: LazyKodein = Kodein.lazy {
        // Wraps the existing shared protocol instance rather than creating one, so every consumer
        // talks through the same object.
        bind<RubegProtocol>() with singleton { RubegProtocol.sharedInstance }
        // `singleton` runs the creator once, on first retrieval, and returns that same database to
        // every later lookup.
        bind<TechnicianDatabase>() with singleton(creator = TechnicianDatabaseFactory(this@TechnicianApplication))
        bind<Preferences>() with singleton(creator = PrefsUtilsFactory(this@TechnicianApplication))
        // Repositories are factories: every lookup builds a new one for the given Credentials.
        bind<UserRepository>() with Factory(contextType, TT(MainCredentialsRef()), TT(UserRepositoryTypeReference()), UserRepositoryFactory)
        // The two `TT` references give the argument and result types that Kodein matches on, so a
        // lookup must pass a value of the credentials type named here.
        bind<TasksRepository>() with Factory(contextType, TT(TasksCredentialsTypeReference()), TT(TasksRepositoryTypeReference()), TasksRepositoryFactory)
        bind<ObjectsRepository>() with Factory(contextType, TT(ObjectsRepositoryCredentialsType()), TT(ObjectsRepositoryTypeReference()), ObjectsRepositoryFactory)
        bind<RequestsRepository>() with Factory(contextType, TT(RequestsCredentialsTypeReference()), TT(RequestsRepositoryTypeReference()), RequestsRepositoryFactory)
        bind<ScheduleRepository>() with Factory(contextType, TT(ScheduleCredentialsTypeReference()), TT(ScheduleRepositoryTypeReference()), ScheduleRepositoryFactory)
        // Presenters are bound under their contracts, since a lookup names the contract. Their
        // arguments travel as one Multi value, which the binding unpacks for the creator.
        bind<SplashScreenContract.Presenter>() with Factory(contextType, TT(SplashScreenViewArgsTypeReference()), TT(SplashScreenPresenterTypeReference()), TwoArgsFactoryBinding(SplashScreenPresenterFactory))
        bind<LoginContract.Presenter>() with Factory(contextType, TT(LoginViewArgsTypeReference()), TT(LoginPresenterTypeReference()), TwoArgsFactoryBinding(LoginPresenterFactory))
        // This presenter needs four values from the caller, so its binding unpacks a four-element
        // argument, unlike the two-value screens around it.
        bind<MainContract.Presenter>() with Factory(contextType, TT(MainViewArgsTypeReference()), TT(MainPresenterTypeReference()), FourArgsFactoryBinding(MainPresenterFactory))
        // Three values are unpacked here for the object screen's presenter.
        bind<ObjectContract.Presenter>() with Factory(contextType, TT(ObjectViewArgsTypeReference()), TT(ObjectPresenterTypeReference()), ThreeArgsFactoryBinding(ObjectPresenterFactory))
        bind<ObjectsContract.Presenter>() with Factory(contextType, TT(ObjectsViewArgsTypeReference()), TT(ObjectsPresenterTypeReference()), TwoArgsFactoryBinding(ObjectsPresenterFactory))
        bind<ScheduleContract.Presenter>() with Factory(contextType, TT(ScheduleViewArgsTypeReference()), TT(SchedulePresenterTypeReference()), TwoArgsFactoryBinding(SchedulePresenterFactory))
        bind<TasksContract.Presenter>() with Factory(contextType, TT(TasksViewArgsTypeReference()), TT(TasksPresenterTypeReference()), TwoArgsFactoryBinding(TasksPresenterCreator))
        // The requests screens use their own binding types instead of the numbered argument
        // bindings.
        bind<RequestsContract.Presenter>() with Factory(contextType, TT(RequestsViewArgsTypeReference()), TT(RequestsPresenterTypeReference()), RequestsPresenterBinding(RequestsPresenterFactory))
        bind<RequestContract.Presenter>() with Factory(contextType, TT(RequestViewArgsTypeReference()), TT(RequestPresenterTypeReference()), RequestPresenterBinding(RequestPresenterFactory))
        // Uses Kodein's generic three-argument `factory`. The plain `instance()` resolves a
        // binding that takes no argument. The two `instance(arg = credentials)` calls resolve
        // factory-bound dependencies with the caller's credentials, so those collaborators are
        // built for the same user as the presenter.
        bind<TaskContract.Presenter>() with factory { view: TaskContract.View, task: Task, credentials: Credentials -> TaskPresenter(view, task, credentials, instance(), instance(arg = credentials), instance(arg = credentials)) }
    }

}
