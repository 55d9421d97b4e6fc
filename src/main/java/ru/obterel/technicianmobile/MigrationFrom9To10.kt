/*
 * Moves the Room database from schema 9 to schema 10 by rebuilding Task, Request and ScheduleEntry
 * one after another with the same rename, create, copy and drop steps. Each new table declares
 * longitude and latitude as nullable REAL. The copy turns a stored 0.0 into NULL, passes every
 * other coordinate through, and copies all other columns unchanged by name. Each table is finished
 * before the next starts, so the three rebuilds are independent.
 */
package ru.obterel.technicianmobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom9To10 : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Coordinates become nullable; stored 0.0 values are turned into NULL

        //Task
        database.execSQL("ALTER TABLE Task RENAME TO Task_orig")
        // Room checks the tables against the version 10 schema after migrate returns, so these
        // column definitions must match exactly.
        database.execSQL("CREATE TABLE IF NOT EXISTS `Task` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `objectName` TEXT NOT NULL, `address` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `time` TEXT NOT NULL, `appointedTime` TEXT NOT NULL, `text` TEXT NOT NULL, `serviceType` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, `result` TEXT NOT NULL, `type` TEXT NOT NULL, `timeMin` INTEGER NOT NULL, `cost` INTEGER NOT NULL, `contact` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, PRIMARY KEY(`id`))")
        // The two CASE checks are independent: a row with longitude 0.0 and latitude 55.7 comes
        // out with longitude NULL and latitude 55.7.
        database.execSQL("INSERT INTO Task(id, objectId, objectName, address , statusCode, time, appointedTime, text, serviceType, confirmed, result, type, timeMin, cost, contact, longitude, latitude) SELECT id, objectId, objectName, address , statusCode, time, appointedTime, text, serviceType, confirmed, result, type, timeMin, cost, contact, CASE WHEN longitude = 0.0 THEN NULL ELSE longitude END AS longitude, CASE WHEN latitude = 0.0 THEN NULL ELSE latitude END AS latitude FROM Task_orig")
        // Once Task_orig is gone, Task exists only in its new form before Request is touched.
        database.execSQL("DROP TABLE IF EXISTS `Task_orig`")

        //Request
        database.execSQL("ALTER TABLE Request RENAME TO Request_orig")
        // Here latitude comes before longitude, unlike Task, but the INSERT names its columns, so
        // the copy does not depend on declaration order.
        database.execSQL("CREATE TABLE IF NOT EXISTS `Request` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `objectName` TEXT NOT NULL, `address` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `time` TEXT NOT NULL, `text` TEXT NOT NULL, `confirmed` INTEGER NOT NULL, `result` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, PRIMARY KEY(`id`))")
        // The AS aliases have no effect on placement; the INSERT column list alone decides which
        // column receives each value.
        database.execSQL("INSERT INTO Request(id, objectId, objectName, address, statusCode, time, text, confirmed, result, latitude, longitude) SELECT id, objectId, objectName, address, statusCode, time, text, confirmed, result, CASE WHEN latitude = 0.0 THEN NULL ELSE latitude END AS latitude, CASE WHEN longitude = 0.0 THEN NULL ELSE longitude END AS longitude FROM Request_orig")
        database.execSQL("DROP TABLE IF EXISTS `Request_orig`")

        //Schedule
        database.execSQL("ALTER TABLE ScheduleEntry RENAME TO ScheduleEntry_orig")
        // statusCode stays TEXT here, while Task and Request store it as INTEGER; the copy does
        // not convert it.
        database.execSQL("CREATE TABLE IF NOT EXISTS `ScheduleEntry` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `statusCode` TEXT NOT NULL, `objectName` TEXT NOT NULL, `district` TEXT NOT NULL, `city` TEXT NOT NULL, `address` TEXT NOT NULL, `technician` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, PRIMARY KEY(`id`))")
        // A stored NULL fails the = 0.0 test and falls through to ELSE, so it stays NULL.
        database.execSQL("INSERT INTO ScheduleEntry(id, objectId, statusCode, objectName, district, city, address, technician, longitude, latitude) SELECT id, objectId, statusCode, objectName, district, city, address, technician, CASE WHEN longitude = 0.0 THEN NULL ELSE longitude END AS longitude, CASE WHEN latitude = 0.0 THEN NULL ELSE latitude END AS latitude FROM ScheduleEntry_orig")
        database.execSQL("DROP TABLE IF EXISTS `ScheduleEntry_orig`")
    }
}
