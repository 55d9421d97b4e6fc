package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom10To11 : Migration(10, 11) {
    /**
     * ServiceMeta keeps the begin-service request, to be sent again when the service is prolonged.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE ServiceMeta ADD COLUMN `prolongRequest` TEXT")
    }
}
