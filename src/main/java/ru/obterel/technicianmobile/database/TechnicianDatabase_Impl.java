/*
 * Sets up and manages the on-device SQLite store behind TechnicianDatabase. It provides an open
 * helper whose callback creates, drops, validates and opens eleven tables, an invalidation tracker
 * over the same tables, a bulk wipe of their rows, and eleven DAO instances created on first use.
 * Opening starts in createOpenHelper and runs through the RoomOpenHelper delegate: tables are
 * created on first use, the stored schema is checked against the expected column lists after
 * create or migration, and then the open connection is recorded and change tracking starts. The
 * same table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means editing all
 * five in step. The identity hash written to room_master_table must also equal the one passed to
 * RoomOpenHelper.
 */
package ru.obterel.technicianmobile.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.obterel.technicianmobile.database.dao.EquipmentDAO;
import ru.obterel.technicianmobile.database.dao.EquipmentDAO_Impl;
import ru.obterel.technicianmobile.database.dao.EventDAO;
import ru.obterel.technicianmobile.database.dao.EventDAO_Impl;
import ru.obterel.technicianmobile.database.dao.ObjectDAO;
import ru.obterel.technicianmobile.database.dao.ObjectDAO_Impl;
import ru.obterel.technicianmobile.database.dao.RemoteFileDAO;
import ru.obterel.technicianmobile.database.dao.RemoteFileDAO_Impl;
import ru.obterel.technicianmobile.database.dao.RequestDAO;
import ru.obterel.technicianmobile.database.dao.RequestDAO_Impl;
import ru.obterel.technicianmobile.database.dao.ResponsibleDAO;
import ru.obterel.technicianmobile.database.dao.ResponsibleDAO_Impl;
import ru.obterel.technicianmobile.database.dao.ScheduleDAO;
import ru.obterel.technicianmobile.database.dao.ScheduleDAO_Impl;
import ru.obterel.technicianmobile.database.dao.ServiceMetaDAO;
import ru.obterel.technicianmobile.database.dao.ServiceMetaDAO_Impl;
import ru.obterel.technicianmobile.database.dao.StringValueDAO;
import ru.obterel.technicianmobile.database.dao.StringValueDAO_Impl;
import ru.obterel.technicianmobile.database.dao.TaskDAO;
import ru.obterel.technicianmobile.database.dao.TaskDAO_Impl;
import ru.obterel.technicianmobile.database.dao.UpdateTimeDAO;
import ru.obterel.technicianmobile.database.dao.UpdateTimeDAO_Impl;

/**
 * The unchecked-warning suppression covers the whole class. The DAO accessors below all share one
 * lock, this instance, so creating one DAO briefly blocks creation of any other.
 */
@SuppressWarnings("unchecked")
public final class TechnicianDatabase_Impl extends TechnicianDatabase {
  /**
   * Each DAO field starts null and is assigned at most once, under the lock in its accessor.
   * Because the field is volatile, a thread that reads it without the lock sees either null or a
   * fully built instance, never a half-initialized one.
   */
  private volatile TaskDAO _taskDAO;

  private volatile RequestDAO _requestDAO;

  private volatile ScheduleDAO _scheduleDAO;

  private volatile ObjectDAO _objectDAO;

  private volatile ResponsibleDAO _responsibleDAO;

  private volatile EventDAO _eventDAO;

  private volatile EquipmentDAO _equipmentDAO;

  private volatile UpdateTimeDAO _updateTimeDAO;

  private volatile ServiceMetaDAO _serviceMetaDAO;

  private volatile StringValueDAO _stringValueDAO;

  private volatile RemoteFileDAO _remoteFileDAO;

  /**
   * RoomDatabase calls this during initialization. It wraps the delegate below in a RoomOpenHelper
   * callback and passes it to configuration.sqliteOpenHelperFactory, so the concrete SQLite helper
   * class comes from the configuration, not from this method.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 17, which RoomOpenHelper compares with the version
    // stored in the file to choose between create, migrate and plain open. The two strings after
    // the delegate are the identity hash and a legacy hash, which RoomOpenHelper checks against
    // room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(17) {
      // Runs when the file has no schema yet, either on first use or right after dropAllTables in
      // a destructive migration. IF NOT EXISTS means a repeated run leaves existing tables alone
      // instead of failing.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Task and Request use a TEXT id as the primary key, so two rows can never share an id.
        // longitude, latitude and distance are the only columns here declared without NOT NULL, so
        // they are the only ones that may hold NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Task` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `objectName` TEXT NOT NULL, `address` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `time` TEXT NOT NULL, `appointedTime` TEXT NOT NULL, `text` TEXT NOT NULL, `serviceType` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, `result` TEXT NOT NULL, `type` TEXT NOT NULL, `timeMin` INTEGER NOT NULL, `cost` INTEGER NOT NULL, `contact` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, `distance` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Request` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `objectName` TEXT NOT NULL, `address` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `time` TEXT NOT NULL, `text` TEXT NOT NULL, `confirmed` INTEGER NOT NULL, `result` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `distance` INTEGER, PRIMARY KEY(`id`))");
        // ScheduleEntry declares statusCode as TEXT, while Task and Request declare it INTEGER.
        // Its allocatedTime is NOT NULL, while Facility's allocatedTime may be NULL. Each declared
        // type and nullability must match the matching TableInfo.Column in onValidateSchema
        // exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScheduleEntry` (`id` TEXT NOT NULL, `objectId` TEXT NOT NULL, `statusCode` TEXT NOT NULL, `objectName` TEXT NOT NULL, `district` TEXT NOT NULL, `city` TEXT NOT NULL, `address` TEXT NOT NULL, `technician` TEXT NOT NULL, `longitude` REAL, `latitude` REAL, `lastServiceTime` INTEGER, `lastServiceTechnician` TEXT, `distance` INTEGER, `allocatedTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Facility` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `inn` TEXT NOT NULL, `innOfExecutor` TEXT NOT NULL, `onBriefing` INTEGER NOT NULL, `onService` INTEGER NOT NULL, `userActionType` INTEGER, `userObject` INTEGER NOT NULL, `allocatedTime` INTEGER, PRIMARY KEY(`id`))");
        // Responsible, Event, Equipment and StringValue get INTEGER AUTOINCREMENT ids, so SQLite
        // never reuses an id after a delete. objectId is not a key in these tables, so one object
        // can own any number of rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Responsible` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` TEXT NOT NULL, `homePhone` TEXT NOT NULL, `workPhone` TEXT NOT NULL, `mobilePhone` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `time` TEXT NOT NULL, `type` TEXT NOT NULL, `description` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Equipment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectId` TEXT NOT NULL, `zone` TEXT NOT NULL, `equipment` TEXT NOT NULL, `description` TEXT NOT NULL, `triggered` INTEGER NOT NULL, `reinstalled` INTEGER NOT NULL)");
        // UpdateTime is keyed by entityName alone, so it holds at most one time value per entity
        // name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UpdateTime` (`entityName` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`entityName`))");
        // ServiceMeta is keyed by objectId alone, so each object has at most one row. Only taskId,
        // text and prolongRequest may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ServiceMeta` (`objectId` TEXT NOT NULL, `time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `type` INTEGER NOT NULL, `taskId` TEXT, `text` TEXT, `prolongRequest` TEXT, PRIMARY KEY(`objectId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `StringValue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `value` TEXT NOT NULL)");
        // RemoteFile uses a composite key in the order objectId, type, name. A row is unique only
        // by all three together, so one object can hold several files of the same type as long as
        // their names differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RemoteFile` (`type` INTEGER NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `objectId` TEXT NOT NULL, PRIMARY KEY(`objectId`, `type`, `name`))");
        // room_master_table holds a single row. The fixed id 42 together with INSERT OR REPLACE
        // keeps it at exactly one row, however often this method runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must stay identical to the first string passed to RoomOpenHelper below; if
        // they differ, the identity check fails when the database is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '21d5446128316fe4f4fc34a9309c134b')");
      }

      // Used for destructive migration, after which RoomOpenHelper runs createAllTables again. It
      // drops every entity table but leaves room_master_table in place; createAllTables then
      // overwrites that table's single row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Task`");
        _db.execSQL("DROP TABLE IF EXISTS `Request`");
        _db.execSQL("DROP TABLE IF EXISTS `ScheduleEntry`");
        _db.execSQL("DROP TABLE IF EXISTS `Facility`");
        _db.execSQL("DROP TABLE IF EXISTS `Responsible`");
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `Equipment`");
        _db.execSQL("DROP TABLE IF EXISTS `UpdateTime`");
        _db.execSQL("DROP TABLE IF EXISTS `ServiceMeta`");
        _db.execSQL("DROP TABLE IF EXISTS `StringValue`");
        _db.execSQL("DROP TABLE IF EXISTS `RemoteFile`");
        // mCallbacks is null when no callbacks were registered. Callbacks are told only after all
        // drops have run, so any of them that reads the schema sees it empty.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs once, right after createAllTables on a new file. It only forwards the event to the
      // registered callbacks, in the order they were registered.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migrate step and validation have finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored before the tracker is initialized and before user callbacks run, so
        // both can already use the open connection.
        mDatabase = _db;
        // Prepares the tracker built in createInvalidationTracker on this connection. Without this
        // step, writes to the tracked tables would not reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before any migration step. It removes full-text-search sync triggers so that
      // migrations which alter tables do not trip over them. None of these tables is full-text, as
      // the empty shadow-table map below shows.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks the tables in a fixed order from Task to RemoteFile and returns as soon as one
      // differs, so only the first mismatch is reported even if several tables have drifted.
      // RoomOpenHelper treats a false result as a failure and raises an error carrying the message
      // built here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity of 18 matches Task's column count. Each Column takes a name, a declared
        // type, a not-null flag and a primary-key position (0 for ordinary columns, 1-based for
        // key columns), followed by a null default value and a fixed last argument.
        final HashMap<String, TableInfo.Column> _columnsTask = new HashMap<String, TableInfo.Column>(18);
        // The position 1 here matches PRIMARY KEY(`id`) in createAllTables. The map is a HashMap,
        // so the order of put calls has no effect; columns are compared by name.
        _columnsTask.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsTask.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        _columnsTask.put("objectName", new TableInfo.Column("objectName", "TEXT", true, 0, null, 1));
        _columnsTask.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsTask.put("statusCode", new TableInfo.Column("statusCode", "INTEGER", true, 0, null, 1));
        _columnsTask.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsTask.put("appointedTime", new TableInfo.Column("appointedTime", "TEXT", true, 0, null, 1));
        _columnsTask.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        _columnsTask.put("serviceType", new TableInfo.Column("serviceType", "INTEGER", true, 0, null, 1));
        _columnsTask.put("confirmed", new TableInfo.Column("confirmed", "INTEGER", true, 0, null, 1));
        _columnsTask.put("result", new TableInfo.Column("result", "TEXT", true, 0, null, 1));
        _columnsTask.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsTask.put("timeMin", new TableInfo.Column("timeMin", "INTEGER", true, 0, null, 1));
        _columnsTask.put("cost", new TableInfo.Column("cost", "INTEGER", true, 0, null, 1));
        _columnsTask.put("contact", new TableInfo.Column("contact", "TEXT", true, 0, null, 1));
        // notNull false matches a REAL column declared without NOT NULL. Changing this flag or the
        // CREATE statement on its own makes the comparison below fail.
        _columnsTask.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, 1));
        _columnsTask.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, 1));
        _columnsTask.put("distance", new TableInfo.Column("distance", "INTEGER", false, 0, null, 1));
        // Foreign keys and indices take part in the comparison, so these empty sets mean an index
        // or foreign key added to the stored table would cause a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTask = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTask = new TableInfo("Task", _columnsTask, _foreignKeysTask, _indicesTask);
        // TableInfo.read reads the live schema of the stored table. If the table is missing, it
        // comes back with no columns, which also fails the comparison.
        final TableInfo _existingTask = TableInfo.read(_db, "Task");
        // Declared types, nullability and key positions must all match; for example, a TEXT column
        // stored as INTEGER is enough to fail here.
        if (! _infoTask.equals(_existingTask)) {
          // The message names the table and its model class and prints the expected and found
          // schemas side by side, which is usually enough to spot the drifted column.
          return new RoomOpenHelper.ValidationResult(false, "Task(ru.obterel.technicianmobile.models.Task).\n"
                  + " Expected:\n" + _infoTask + "\n"
                  + " Found:\n" + _existingTask);
        }
        final HashMap<String, TableInfo.Column> _columnsRequest = new HashMap<String, TableInfo.Column>(12);
        _columnsRequest.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsRequest.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        _columnsRequest.put("objectName", new TableInfo.Column("objectName", "TEXT", true, 0, null, 1));
        _columnsRequest.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsRequest.put("statusCode", new TableInfo.Column("statusCode", "INTEGER", true, 0, null, 1));
        _columnsRequest.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsRequest.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
        _columnsRequest.put("confirmed", new TableInfo.Column("confirmed", "INTEGER", true, 0, null, 1));
        _columnsRequest.put("result", new TableInfo.Column("result", "TEXT", true, 0, null, 1));
        _columnsRequest.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, 1));
        _columnsRequest.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, 1));
        _columnsRequest.put("distance", new TableInfo.Column("distance", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRequest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRequest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRequest = new TableInfo("Request", _columnsRequest, _foreignKeysRequest, _indicesRequest);
        final TableInfo _existingRequest = TableInfo.read(_db, "Request");
        if (! _infoRequest.equals(_existingRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "Request(ru.obterel.technicianmobile.models.Request).\n"
                  + " Expected:\n" + _infoRequest + "\n"
                  + " Found:\n" + _existingRequest);
        }
        final HashMap<String, TableInfo.Column> _columnsScheduleEntry = new HashMap<String, TableInfo.Column>(14);
        _columnsScheduleEntry.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsScheduleEntry.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        // This column is TEXT, unlike the INTEGER statusCode columns of Task and Request.
        _columnsScheduleEntry.put("statusCode", new TableInfo.Column("statusCode", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("objectName", new TableInfo.Column("objectName", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("district", new TableInfo.Column("district", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("technician", new TableInfo.Column("technician", "TEXT", true, 0, null, 1));
        _columnsScheduleEntry.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, 1));
        _columnsScheduleEntry.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, 1));
        _columnsScheduleEntry.put("lastServiceTime", new TableInfo.Column("lastServiceTime", "INTEGER", false, 0, null, 1));
        _columnsScheduleEntry.put("lastServiceTechnician", new TableInfo.Column("lastServiceTechnician", "TEXT", false, 0, null, 1));
        _columnsScheduleEntry.put("distance", new TableInfo.Column("distance", "INTEGER", false, 0, null, 1));
        // true here, while Facility's allocatedTime below is false; the two columns differ in
        // nullability.
        _columnsScheduleEntry.put("allocatedTime", new TableInfo.Column("allocatedTime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduleEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduleEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduleEntry = new TableInfo("ScheduleEntry", _columnsScheduleEntry, _foreignKeysScheduleEntry, _indicesScheduleEntry);
        final TableInfo _existingScheduleEntry = TableInfo.read(_db, "ScheduleEntry");
        if (! _infoScheduleEntry.equals(_existingScheduleEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "ScheduleEntry(ru.obterel.technicianmobile.models.ScheduleEntry).\n"
                  + " Expected:\n" + _infoScheduleEntry + "\n"
                  + " Found:\n" + _existingScheduleEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsFacility = new HashMap<String, TableInfo.Column>(10);
        _columnsFacility.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsFacility.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsFacility.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsFacility.put("inn", new TableInfo.Column("inn", "TEXT", true, 0, null, 1));
        _columnsFacility.put("innOfExecutor", new TableInfo.Column("innOfExecutor", "TEXT", true, 0, null, 1));
        _columnsFacility.put("onBriefing", new TableInfo.Column("onBriefing", "INTEGER", true, 0, null, 1));
        _columnsFacility.put("onService", new TableInfo.Column("onService", "INTEGER", true, 0, null, 1));
        _columnsFacility.put("userActionType", new TableInfo.Column("userActionType", "INTEGER", false, 0, null, 1));
        _columnsFacility.put("userObject", new TableInfo.Column("userObject", "INTEGER", true, 0, null, 1));
        // The nullable allocatedTime matches the Facility CREATE statement, which has no NOT NULL
        // on this column.
        _columnsFacility.put("allocatedTime", new TableInfo.Column("allocatedTime", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFacility = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFacility = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFacility = new TableInfo("Facility", _columnsFacility, _foreignKeysFacility, _indicesFacility);
        final TableInfo _existingFacility = TableInfo.read(_db, "Facility");
        if (! _infoFacility.equals(_existingFacility)) {
          return new RoomOpenHelper.ValidationResult(false, "Facility(ru.obterel.technicianmobile.models.Facility).\n"
                  + " Expected:\n" + _infoFacility + "\n"
                  + " Found:\n" + _existingFacility);
        }
        final HashMap<String, TableInfo.Column> _columnsResponsible = new HashMap<String, TableInfo.Column>(7);
        // The INTEGER id has key position 1. AUTOINCREMENT is not part of what TableInfo compares,
        // so only the type, nullability and key position of this column are checked.
        _columnsResponsible.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsResponsible.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        _columnsResponsible.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsResponsible.put("position", new TableInfo.Column("position", "TEXT", true, 0, null, 1));
        _columnsResponsible.put("homePhone", new TableInfo.Column("homePhone", "TEXT", true, 0, null, 1));
        _columnsResponsible.put("workPhone", new TableInfo.Column("workPhone", "TEXT", true, 0, null, 1));
        _columnsResponsible.put("mobilePhone", new TableInfo.Column("mobilePhone", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResponsible = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResponsible = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResponsible = new TableInfo("Responsible", _columnsResponsible, _foreignKeysResponsible, _indicesResponsible);
        final TableInfo _existingResponsible = TableInfo.read(_db, "Responsible");
        if (! _infoResponsible.equals(_existingResponsible)) {
          return new RoomOpenHelper.ValidationResult(false, "Responsible(ru.obterel.technicianmobile.models.Responsible).\n"
                  + " Expected:\n" + _infoResponsible + "\n"
                  + " Found:\n" + _existingResponsible);
        }
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(5);
        _columnsEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsEvent.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        _columnsEvent.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, 1));
        _columnsEvent.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsEvent.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        if (! _infoEvent.equals(_existingEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "Event(ru.obterel.technicianmobile.models.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsEquipment = new HashMap<String, TableInfo.Column>(7);
        _columnsEquipment.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsEquipment.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 0, null, 1));
        _columnsEquipment.put("zone", new TableInfo.Column("zone", "TEXT", true, 0, null, 1));
        _columnsEquipment.put("equipment", new TableInfo.Column("equipment", "TEXT", true, 0, null, 1));
        _columnsEquipment.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsEquipment.put("triggered", new TableInfo.Column("triggered", "INTEGER", true, 0, null, 1));
        _columnsEquipment.put("reinstalled", new TableInfo.Column("reinstalled", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEquipment = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEquipment = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEquipment = new TableInfo("Equipment", _columnsEquipment, _foreignKeysEquipment, _indicesEquipment);
        final TableInfo _existingEquipment = TableInfo.read(_db, "Equipment");
        if (! _infoEquipment.equals(_existingEquipment)) {
          return new RoomOpenHelper.ValidationResult(false, "Equipment(ru.obterel.technicianmobile.models.Equipment).\n"
                  + " Expected:\n" + _infoEquipment + "\n"
                  + " Found:\n" + _existingEquipment);
        }
        // Two columns, with entityName as the single key column at position 1.
        final HashMap<String, TableInfo.Column> _columnsUpdateTime = new HashMap<String, TableInfo.Column>(2);
        _columnsUpdateTime.put("entityName", new TableInfo.Column("entityName", "TEXT", true, 1, null, 1));
        _columnsUpdateTime.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUpdateTime = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUpdateTime = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUpdateTime = new TableInfo("UpdateTime", _columnsUpdateTime, _foreignKeysUpdateTime, _indicesUpdateTime);
        final TableInfo _existingUpdateTime = TableInfo.read(_db, "UpdateTime");
        if (! _infoUpdateTime.equals(_existingUpdateTime)) {
          return new RoomOpenHelper.ValidationResult(false, "UpdateTime(ru.obterel.technicianmobile.models.UpdateTime).\n"
                  + " Expected:\n" + _infoUpdateTime + "\n"
                  + " Found:\n" + _existingUpdateTime);
        }
        final HashMap<String, TableInfo.Column> _columnsServiceMeta = new HashMap<String, TableInfo.Column>(7);
        // Here objectId, not a separate id column, is the key, which is why it is the column
        // marked with position 1.
        _columnsServiceMeta.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, 1));
        _columnsServiceMeta.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        _columnsServiceMeta.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsServiceMeta.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsServiceMeta.put("taskId", new TableInfo.Column("taskId", "TEXT", false, 0, null, 1));
        _columnsServiceMeta.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
        _columnsServiceMeta.put("prolongRequest", new TableInfo.Column("prolongRequest", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServiceMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServiceMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServiceMeta = new TableInfo("ServiceMeta", _columnsServiceMeta, _foreignKeysServiceMeta, _indicesServiceMeta);
        final TableInfo _existingServiceMeta = TableInfo.read(_db, "ServiceMeta");
        if (! _infoServiceMeta.equals(_existingServiceMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "ServiceMeta(ru.obterel.technicianmobile.models.ServiceMeta).\n"
                  + " Expected:\n" + _infoServiceMeta + "\n"
                  + " Found:\n" + _existingServiceMeta);
        }
        final HashMap<String, TableInfo.Column> _columnsStringValue = new HashMap<String, TableInfo.Column>(3);
        _columnsStringValue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsStringValue.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsStringValue.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStringValue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStringValue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStringValue = new TableInfo("StringValue", _columnsStringValue, _foreignKeysStringValue, _indicesStringValue);
        final TableInfo _existingStringValue = TableInfo.read(_db, "StringValue");
        if (! _infoStringValue.equals(_existingStringValue)) {
          return new RoomOpenHelper.ValidationResult(false, "StringValue(ru.obterel.technicianmobile.models.StringValue).\n"
                  + " Expected:\n" + _infoStringValue + "\n"
                  + " Found:\n" + _existingStringValue);
        }
        final HashMap<String, TableInfo.Column> _columnsRemoteFile = new HashMap<String, TableInfo.Column>(4);
        // Key positions follow PRIMARY KEY(`objectId`, `type`, `name`): objectId is 1, type is 2,
        // name is 3, and description is 0 because it is not part of the key. Reordering the key in
        // the CREATE statement without updating these numbers makes validation fail.
        _columnsRemoteFile.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
        _columnsRemoteFile.put("name", new TableInfo.Column("name", "TEXT", true, 3, null, 1));
        _columnsRemoteFile.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
        _columnsRemoteFile.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemoteFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRemoteFile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteFile = new TableInfo("RemoteFile", _columnsRemoteFile, _foreignKeysRemoteFile, _indicesRemoteFile);
        final TableInfo _existingRemoteFile = TableInfo.read(_db, "RemoteFile");
        if (! _infoRemoteFile.equals(_existingRemoteFile)) {
          return new RoomOpenHelper.ValidationResult(false, "RemoteFile(ru.obterel.technicianmobile.models.RemoteFile).\n"
                  + " Expected:\n" + _infoRemoteFile + "\n"
                  + " Found:\n" + _existingRemoteFile);
        }
        // Reached only after all eleven tables have matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // There is no extra work to do after migrations finish.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "21d5446128316fe4f4fc34a9309c134b", "381cde7e9f5c5ac1f9ca629b5a9bda98");
    // The name comes straight from the Room configuration. With SupportSQLiteOpenHelper, a null
    // name means an in-memory database rather than a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory creates the helper but does not open the database. Opening, and with it the
    // callback above, happens on the first getWritableDatabase or getReadableDatabase call.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Observers can register only for the table names listed here, so this list must stay identical
   * to the tables created above.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no full-text shadow tables and no views to resolve
    // back to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Task","Request","ScheduleEntry","Facility","Responsible","Event","Equipment","UpdateTime","ServiceMeta","StringValue","RemoteFile");
  }

  /**
   * Removes every row from every entity table but keeps the schema and room_master_table. The
   * DELETEs do not reset the AUTOINCREMENT counters that SQLite keeps in sqlite_sequence.
   */
  @Override
  public void clearAllTables() {
    // Fails when called on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Uses RoomDatabase's transaction methods rather than _db's own, so Room's bookkeeping,
      // including syncing the invalidation tracker, happens around the deletes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Task`");
      _db.execSQL("DELETE FROM `Request`");
      _db.execSQL("DELETE FROM `ScheduleEntry`");
      _db.execSQL("DELETE FROM `Facility`");
      _db.execSQL("DELETE FROM `Responsible`");
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `Equipment`");
      _db.execSQL("DELETE FROM `UpdateTime`");
      _db.execSQL("DELETE FROM `ServiceMeta`");
      _db.execSQL("DELETE FROM `StringValue`");
      _db.execSQL("DELETE FROM `RemoteFile`");
      // If any DELETE throws, this line is skipped and endTransaction rolls back every delete, so
      // the tables are never left partly cleared.
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs whether the deletes succeeded or failed, so the transaction is always
      // closed before the cleanup steps below.
      super.endTransaction();
      // A full checkpoint writes the write-ahead log back into the main file. The returned cursor
      // is closed at once because only the side effect matters. This step also runs after a
      // rollback, since it is in the finally block.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside an open transaction. When the caller already held an outer
      // transaction, endTransaction closed only the nested level, so VACUUM is skipped and the
      // file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Lazily creates and caches one TaskDAO_Impl bound to this database, and every later call
   * returns that same instance.
   */
  @Override
  public TaskDAO taskDAO() {
    // This fast path skips the lock once the field is set, which is the usual case after the first
    // call.
    if (_taskDAO != null) {
      return _taskDAO;
    } else {
      // Locks on this instance, the same monitor every other DAO accessor uses.
      synchronized(this) {
        // Checks again inside the lock because another thread may have created the DAO while this
        // one waited, which would otherwise produce a second instance.
        if(_taskDAO == null) {
          _taskDAO = new TaskDAO_Impl(this);
        }
        return _taskDAO;
      }
    }
  }

  /**
   * Uses the same double-checked pattern as taskDAO, applied to the request DAO field.
   */
  @Override
  public RequestDAO requestDAO() {
    if (_requestDAO != null) {
      return _requestDAO;
    } else {
      synchronized(this) {
        if(_requestDAO == null) {
          _requestDAO = new RequestDAO_Impl(this);
        }
        return _requestDAO;
      }
    }
  }

  @Override
  public ScheduleDAO scheduleDAO() {
    if (_scheduleDAO != null) {
      return _scheduleDAO;
    } else {
      synchronized(this) {
        if(_scheduleDAO == null) {
          _scheduleDAO = new ScheduleDAO_Impl(this);
        }
        return _scheduleDAO;
      }
    }
  }

  /**
   * Uses the same double-checked pattern; ObjectDAO_Impl is given this database instance.
   */
  @Override
  public ObjectDAO objectDAO() {
    if (_objectDAO != null) {
      return _objectDAO;
    } else {
      synchronized(this) {
        if(_objectDAO == null) {
          _objectDAO = new ObjectDAO_Impl(this);
        }
        return _objectDAO;
      }
    }
  }

  @Override
  public ResponsibleDAO responsibleDAO() {
    if (_responsibleDAO != null) {
      return _responsibleDAO;
    } else {
      synchronized(this) {
        if(_responsibleDAO == null) {
          _responsibleDAO = new ResponsibleDAO_Impl(this);
        }
        return _responsibleDAO;
      }
    }
  }

  @Override
  public EventDAO eventDAO() {
    if (_eventDAO != null) {
      return _eventDAO;
    } else {
      synchronized(this) {
        if(_eventDAO == null) {
          _eventDAO = new EventDAO_Impl(this);
        }
        return _eventDAO;
      }
    }
  }

  @Override
  public EquipmentDAO equipmentDAO() {
    if (_equipmentDAO != null) {
      return _equipmentDAO;
    } else {
      synchronized(this) {
        if(_equipmentDAO == null) {
          _equipmentDAO = new EquipmentDAO_Impl(this);
        }
        return _equipmentDAO;
      }
    }
  }

  /**
   * The UpdateTime DAO is created lazily just like the others; before the first call its field
   * stays null.
   */
  @Override
  public UpdateTimeDAO updateTimeDAO() {
    if (_updateTimeDAO != null) {
      return _updateTimeDAO;
    } else {
      synchronized(this) {
        if(_updateTimeDAO == null) {
          _updateTimeDAO = new UpdateTimeDAO_Impl(this);
        }
        return _updateTimeDAO;
      }
    }
  }

  @Override
  public ServiceMetaDAO serviceMetaDAO() {
    if (_serviceMetaDAO != null) {
      return _serviceMetaDAO;
    } else {
      synchronized(this) {
        if(_serviceMetaDAO == null) {
          _serviceMetaDAO = new ServiceMetaDAO_Impl(this);
        }
        return _serviceMetaDAO;
      }
    }
  }

  @Override
  public StringValueDAO stringValueDAO() {
    if (_stringValueDAO != null) {
      return _stringValueDAO;
    } else {
      synchronized(this) {
        if(_stringValueDAO == null) {
          _stringValueDAO = new StringValueDAO_Impl(this);
        }
        return _stringValueDAO;
      }
    }
  }

  /**
   * The last of the eleven accessors, following the same pattern. A thread that wins the lock
   * creates the instance, and any thread arriving later returns it from the fast path.
   */
  @Override
  public RemoteFileDAO remoteFileDAO() {
    if (_remoteFileDAO != null) {
      return _remoteFileDAO;
    } else {
      synchronized(this) {
        if(_remoteFileDAO == null) {
          // Assigning inside the lock and then reading the volatile field ensures this call and
          // all later callers return one shared RemoteFileDAO_Impl.
          _remoteFileDAO = new RemoteFileDAO_Impl(this);
        }
        return _remoteFileDAO;
      }
    }
  }
}
