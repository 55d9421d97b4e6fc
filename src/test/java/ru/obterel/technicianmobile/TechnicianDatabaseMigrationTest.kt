/*
 * Writes a version 8 SQLite file by hand at the app's database path, with rows in several tables,
 * then opens it through the TechnicianDatabase from the Kodein container so Room upgrades it. The
 * first DAO query opens the database and runs the migrations. The assertions then check that the
 * stored version is 17, that old values survive, and that zero coordinates read back as null.
 * Every query runs on a single-thread executor.
 */
package ru.obterel.technicianmobile

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obterel.technicianmobile.database.TechnicianDatabase
import ru.obterel.technicianmobile.models.UserActionType

@RunWith(RobolectricTestRunner::class)
class TechnicianDatabaseMigrationTest {
    // Room refuses queries on the main thread, which is the test's own thread here.
    private fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun version8DatabaseReachesVersion17AndKeepsItsRows() {
        val application = RuntimeEnvironment.getApplication()
        // The name must match the one the database is built with, or Room would create a new empty
        // file. mkdirs makes the databases folder, which may not exist yet in a new sandbox.
        val file = application.getDatabasePath("technician-db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // The version 8 shapes MigrationFrom8To9 and MigrationFrom9To10 read; the other tables no step touches.
            execSQL("CREATE TABLE Task (id TEXT NOT NULL, objectId TEXT NOT NULL, objectName TEXT NOT NULL, address TEXT NOT NULL, statusCode INTEGER NOT NULL, time TEXT NOT NULL, appointedTime TEXT NOT NULL, text TEXT NOT NULL, serviceType INTEGER NOT NULL, confirmed INTEGER NOT NULL, result TEXT NOT NULL, type TEXT NOT NULL, timeMin INTEGER NOT NULL, cost INTEGER NOT NULL, contact TEXT NOT NULL, longitude REAL NOT NULL, latitude REAL NOT NULL, PRIMARY KEY(id))")
            execSQL("CREATE TABLE Request (id TEXT NOT NULL, objectId TEXT NOT NULL, objectName TEXT NOT NULL, address TEXT NOT NULL, statusCode INTEGER NOT NULL, time TEXT NOT NULL, text TEXT NOT NULL, confirmed INTEGER NOT NULL, result TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, PRIMARY KEY(id))")
            execSQL("CREATE TABLE ScheduleEntry (id TEXT NOT NULL, objectId TEXT NOT NULL, statusCode TEXT NOT NULL, objectName TEXT NOT NULL, district TEXT NOT NULL, city TEXT NOT NULL, address TEXT NOT NULL, technician TEXT NOT NULL, longitude REAL NOT NULL, latitude REAL NOT NULL, PRIMARY KEY(id))")
            execSQL("CREATE TABLE Facility (id TEXT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, inn TEXT NOT NULL, innOfExecutor TEXT NOT NULL, onBriefing INTEGER NOT NULL, onService INTEGER NOT NULL, serviceType INTEGER, userObject INTEGER NOT NULL, PRIMARY KEY(id))")
            execSQL("CREATE TABLE ServiceMeta (objectId TEXT NOT NULL, time INTEGER NOT NULL, PRIMARY KEY(objectId))")
            execSQL("CREATE TABLE `Responsible` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` TEXT NOT NULL, `homePhone` TEXT NOT NULL, `workPhone` TEXT NOT NULL, `mobilePhone` TEXT NOT NULL)")
            execSQL("CREATE TABLE `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `time` TEXT NOT NULL, `type` TEXT NOT NULL, `description` TEXT NOT NULL)")
            execSQL("CREATE TABLE `Equipment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `zone` TEXT NOT NULL, `equipment` TEXT NOT NULL, `description` TEXT NOT NULL, `triggered` INTEGER NOT NULL, `reinstalled` INTEGER NOT NULL)")
            execSQL("CREATE TABLE `UpdateTime` (`entityName` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`entityName`))")
            execSQL("CREATE TABLE `StringValue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT NOT NULL)")
            execSQL("CREATE TABLE `RemoteFile` (`type` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `objectId` TEXT NOT NULL, PRIMARY KEY(`objectId`, `type`, `name`))")
            // Longitude 0.0 and latitude 55.7: after migration the first reads back null and the
            // second is unchanged.
            execSQL("INSERT INTO Task VALUES (?, '7', 'Bank', 'Main St 1', 1, '10:00', '12:00', 'Check', 2, 1, '', 'TO', 30, 100, 'Ivanov', 0.0, 55.7)", arrayOf("t1"))
            // Both coordinates are 0.0, and both read back null after migration.
            execSQL("INSERT INTO Request VALUES (?, '8', 'Shop', 'Side St 2', 0, '11:00', 'Alarm', 0, '', 0.0, 0.0)", arrayOf("r1"))
            // Longitude 37.6 is kept; latitude 0.0 becomes null.
            execSQL("INSERT INTO ScheduleEntry VALUES (?, '9', '1', 'School', 'North', 'Town', 'Lane 3', 'Petrov', 37.6, 0.0)", arrayOf("s1"))
            // The migrated row must report UserActionType.OFFICE and a null allocatedTime.
            execSQL("INSERT INTO Facility VALUES (?, 'Office', 'Road 4', '123', '', 0, 1, 1, 1)", arrayOf("10"))
            // id is autoincremented, so only the other columns are given.
            execSQL("INSERT INTO Responsible (objectId, name, position, homePhone, workPhone, mobilePhone) VALUES (?, 'Sidorov', 'Guard', '1', '2', '3')", arrayOf("10"))
            // Sets SQLite's user_version, which Room reads as the schema version to migrate from.
            version = 8
            // Closed so that Room opens the file itself.
            close()
        }

        // Taken from the app's container, so the migrations run are the ones the app registers.
        val database = (application as TechnicianApplication).kodein.direct.instance<TechnicianDatabase>()
        // Opening runs the migrations 8 to 17 and the Impl's schema validation, which throws on a mismatch.
        val task = background { database.taskDAO().getAll() }.single()
        // 17 is reached only if each step from 8 ran.
        assertEquals(17, database.openHelper.readableDatabase.version)
        assertEquals(listOf("t1", "Check"), listOf(task.id, task.text))
        assertNull(task.longitude)
        assertEquals(55.7, task.latitude!!, 0.0)
        // distance had no column in the version 8 table and reads back null.
        assertNull(task.distance)
        val request = background { database.requestDAO().getAll() }.single()
        assertEquals("Alarm", request.text)
        assertNull(request.latitude)
        assertNull(request.longitude)
        val entry = background { database.scheduleDAO().getAll() }.single()
        // The schedule entry's allocatedTime, also absent at version 8, reads 0, while the
        // facility's below reads null.
        assertEquals(listOf("School", 37.6, null, 0), listOf(entry.objectName, entry.longitude, entry.latitude, entry.allocatedTime))
        val facility = background { database.objectDAO().getAll() }.single()
        assertEquals(UserActionType.OFFICE, facility.userActionType)
        assertNull(facility.allocatedTime)
        // The Responsible row is in a table no step touches and must still read back.
        assertEquals("Sidorov", background { database.responsibleDAO().getAllByObjectId("10") }.single().name)
        database.close()
    }
}
