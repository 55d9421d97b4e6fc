package ru.obterel.technicianmobile

import android.app.Application
import androidx.room.Room

import org.kodein.di.bindings.NoArgSimpleBindingKodein

import ru.obterel.technicianmobile.database.TechnicianDatabase

/**
 * Passing the application context rather than an Activity keeps the database from holding a
 * screen.
 */
internal class TechnicianDatabaseFactory(private val application : Application)
    : (NoArgSimpleBindingKodein<*>) -> TechnicianDatabase
{
    override fun invoke(binding: NoArgSimpleBindingKodein<*>): TechnicianDatabase {
        // The "technician-db" file name identifies the stored database. Room chains these
        // migrations from the on-device version to the current one, so every step from 8 to 17
        // must stay listed. No schema of versions before 8 is known: such databases are not
        // migrated, and Room fails to open them.
        return Room.databaseBuilder(
            application.applicationContext,
            TechnicianDatabase::class.java,
            "technician-db"
        )
            .addMigrations(
                MigrationFrom8To9(),
                MigrationFrom9To10(),
                MigrationFrom10To11(),
                MigrationFrom11To12(),
                MigrationFrom12To13(),
                MigrationFrom13To14(),
                MigrationFrom14To15(),
                MigrationFrom15To16(),
                MigrationFrom16To17()
            )
            .build()
    }

}
