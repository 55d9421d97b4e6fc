package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom15To16 : Migration(15, 16) {
    /**
     * Facility gets the time allocated for its service; existing rows have none.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Facility ADD COLUMN `allocatedTime` INTEGER")
    }
}
