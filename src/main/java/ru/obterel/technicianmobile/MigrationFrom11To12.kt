package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom11To12 : Migration(11, 12) {
    /**
     * ScheduleEntry gets the time and technician of the last service; existing rows have none.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE ScheduleEntry ADD COLUMN `lastServiceTime` INTEGER")
        database.execSQL("ALTER TABLE ScheduleEntry ADD COLUMN `lastServiceTechnician` TEXT")
    }
}
