package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom13To14 : Migration(13, 14) {
    /**
     * Request gets the distance to its object; existing rows have none.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Request ADD COLUMN `distance` INTEGER")
    }
}
