package ru.obterel.technicianmobile

import androidx.room.Room

import org.kodein.di.bindings.NoArgSimpleBindingKodein

import ru.obterel.technicianmobile.database.TechnicianDatabase

/**
 * Passing the application context rather than an Activity keeps the database from holding a
 * screen.
 */
internal class TechnicianDatabaseFactory(private val application : TechnicianApplication)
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
                application.migrationFrom8To9,
                application.migrationFrom9To10,
                application.migrationFrom10To11,
                application.migrationFrom11To12,
                application.migrationFrom12To13,
                application.migrationFrom13To14,
                application.migrationFrom14To15,
                application.migrationFrom15To16,
                application.migrationFrom16To17
            )
            .build()
    }

}
