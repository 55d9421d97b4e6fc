package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom16To17 : Migration(16, 17) {
    /**
     * ScheduleEntry gets the NOT NULL allocatedTime. The table is rebuilt, as in MigrationFrom9To10,
     * so that it has no column default; existing rows get 0 until the schedule is fetched again.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE ScheduleEntry RENAME TO ScheduleEntry_orig")
        database.execSQL("CREATE TABLE IF NOT EXISTS `ScheduleEntry` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `statusCode` TEXT NOT NULL, `objectName` TEXT NOT NULL, `district` TEXT NOT NULL, `city` TEXT NOT NULL, `address` TEXT NOT NULL, `technician` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, `lastServiceTime` INTEGER, `lastServiceTechnician` TEXT, `distance` INTEGER, `allocatedTime` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL(
            "INSERT INTO ScheduleEntry(id, objectId, statusCode, objectName, district, city, address, technician, longitude, latitude, lastServiceTime, lastServiceTechnician, distance, allocatedTime) SELECT id, objectId, statusCode, objectName, district, city, address, technician, longitude, latitude, lastServiceTime, lastServiceTechnician, distance, ? FROM ScheduleEntry_orig",
            arrayOf<Any>(0)
        )
        database.execSQL("DROP TABLE IF EXISTS `ScheduleEntry_orig`")
    }
}
