/*
 * Moves the Room database from schema 8 to schema 9. Facility is rebuilt by renaming it, creating
 * the new table, copying rows across and dropping the renamed copy, while ServiceMeta is simply
 * dropped and created again.
 */
package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom8To9 : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Facility: serviceType is carried over as userActionType
        database.execSQL("ALTER TABLE Facility RENAME TO Facility_orig")
        // userActionType is the only nullable column, so any old row holding NULL in one of the
        // other NOT NULL columns would make the copy below fail.
        database.execSQL("CREATE TABLE IF NOT EXISTS `Facility` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `inn` TEXT NOT NULL, `innOfExecutor` TEXT NOT NULL, `onBriefing` INTEGER NOT NULL, `onService` INTEGER NOT NULL, `userActionType` INTEGER, `userObject` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL("INSERT INTO Facility(id, name, address, inn, innOfExecutor, onBriefing, onService, userActionType, userObject) SELECT id, name, address, inn, innOfExecutor, onBriefing, onService, serviceType, userObject FROM Facility_orig")
        // The old table is dropped only after the INSERT, so its rows stay available until they
        // have been copied.
        database.execSQL("DROP TABLE Facility_orig")
        // ServiceMeta is recreated empty with the new schema
        database.execSQL("DROP TABLE ServiceMeta")
        // objectId is the primary key, so afterwards at most one ServiceMeta row can exist per
        // object.
        database.execSQL("CREATE TABLE IF NOT EXISTS `ServiceMeta` (`objectId` TEXT NOT NULL, `time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `type` INTEGER NOT NULL, `taskId` TEXT, `text` TEXT, PRIMARY KEY(`objectId`))")
    }
}
