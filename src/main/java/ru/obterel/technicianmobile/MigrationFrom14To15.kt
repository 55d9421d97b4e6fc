package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom14To15 : Migration(14, 15) {
    /**
     * ScheduleEntry gets the distance to its object; existing rows have none.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE ScheduleEntry ADD COLUMN `distance` INTEGER")
    }
}
