/*
 * Declares the Room database over eleven entity tables at schema version 17 and exposes one DAO
 * accessor for each data area. Room generates the concrete subclass at build time and checks every
 * DAO query against the listed entities. Because of that check, a DAO that queries a table must
 * have its entity in the entities list above.
 */
package ru.obterel.technicianmobile.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import ru.obterel.technicianmobile.database.dao.EquipmentDAO
import ru.obterel.technicianmobile.database.dao.EventDAO
import ru.obterel.technicianmobile.database.dao.ObjectDAO
import ru.obterel.technicianmobile.database.dao.RemoteFileDAO
import ru.obterel.technicianmobile.database.dao.RequestDAO
import ru.obterel.technicianmobile.database.dao.ResponsibleDAO
import ru.obterel.technicianmobile.database.dao.ScheduleDAO
import ru.obterel.technicianmobile.database.dao.ServiceMetaDAO
import ru.obterel.technicianmobile.database.dao.StringValueDAO
import ru.obterel.technicianmobile.database.dao.TaskDAO
import ru.obterel.technicianmobile.database.dao.UpdateTimeDAO
import ru.obterel.technicianmobile.models.*

@Database(entities =
        [
            Task::class,
            Request::class,
            ScheduleEntry::class,
            Facility::class,
            Responsible::class,
            Event::class,
            Equipment::class,
            UpdateTime::class,
            ServiceMeta::class,
            StringValue::class,
            RemoteFile::class
        ],
            version = 17, exportSchema = false)
/**
 * These converters apply to every listed entity and DAO. With exportSchema off, changing any
 * entity requires raising the version and adding a migration. Otherwise Room fails
 * when it opens the existing database.
 */
@TypeConverters(Converters::class)
abstract class TechnicianDatabase: RoomDatabase() {
    // Room implements these abstract accessors. Every DAO they return works on this same database
    // instance, so a write through one DAO can be read through another. A new DAO needs a new
    // abstract accessor here before the rest of the app can reach it.
    abstract fun updateTimeDAO(): UpdateTimeDAO
    abstract fun objectDAO(): ObjectDAO
    abstract fun equipmentDAO(): EquipmentDAO
    abstract fun taskDAO(): TaskDAO
    abstract fun responsibleDAO(): ResponsibleDAO
    abstract fun serviceMetaDAO(): ServiceMetaDAO
    abstract fun eventDAO(): EventDAO
    abstract fun scheduleDAO(): ScheduleDAO
    abstract fun requestDAO(): RequestDAO
    abstract fun stringValueDAO(): StringValueDAO
    abstract fun remoteFileDAO(): RemoteFileDAO
}
