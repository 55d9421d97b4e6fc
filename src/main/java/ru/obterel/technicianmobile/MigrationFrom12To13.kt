package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom12To13 : Migration(12, 13) {
    /**
     * Task gets the distance to its object; existing rows have none.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Task ADD COLUMN `distance` INTEGER")
    }
}
