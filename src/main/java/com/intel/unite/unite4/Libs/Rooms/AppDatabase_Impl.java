/*
 * Defines a SQLite schema of four tables and connects it to Room's open, create, migrate and
 * validate steps. The tables are DbLogging, DbRangers keyed by OrgId, DbTelemetryLogging rows that
 * point at DbRangers, and DbTelemetryLoggingEvents rows that point at DbTelemetryLogging.
 * createOpenHelper wraps a delegate in a RoomOpenHelper, and the framework calls that delegate
 * when the database file is created, opened or moved to schema version 8. Each open turns foreign
 * keys on, so deleting a DbRangers row cascades to its telemetry rows and their events. The DAO
 * getters build each DAO lazily, once per database instance, and every DAO runs its queries
 * through this database.
 */
package com.intel.unite.unite4.Libs.Rooms;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database that supplies the schema, the change tracker and the four DAO instances
 * declared abstract in AppDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances, null until first requested; volatile so a DAO built under the lock in
  // one thread is fully visible to threads that read the field without the lock.
  private volatile DbLoggingDao _dbLoggingDao;

  private volatile DbRangerDao _dbRangerDao;

  private volatile DbTelemetryLoggingDao _dbTelemetryLoggingDao;

  private volatile DbTelemetryLoggingEventDao _dbTelemetryLoggingEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 8 passed here is the schema version Room compares against the file's stored version to
    // decide between create, migrate or plain open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a new file, so IF NOT EXISTS merely guards against partial reruns; column
        // names and types here must stay identical to the expectations in onValidateSchema or
        // every later open fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DbLogging` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Severity` INTEGER, `Timestamp` INTEGER, `Source` TEXT, `Message` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbLogging_Severity` ON `DbLogging` (`Severity`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbLogging_Timestamp` ON `DbLogging` (`Timestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbLogging_Source` ON `DbLogging` (`Source`)");
        // OrgId is the TEXT primary key and is declared NOT NULL, unlike the other key-free
        // columns, and DbTelemetryLogging.RangerOrgId references it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DbRangers` (`OrgId` TEXT NOT NULL, `OrgName` TEXT, `Url` TEXT, `Version` INTEGER, `MaxApiVersion` REAL, `LastSeen` INTEGER, `LastMetricSent` INTEGER, `AuthTokenEmail` TEXT, `AuthTokenMachineName` TEXT, `AuthToken` TEXT, `EnterpriseKey` TEXT, `PrivacyMode` INTEGER, `ModeratorToken` TEXT, `ModeratorTokenEmail` TEXT, `CollectUsageAsked` INTEGER, `SupportLink` TEXT, `AutoGenEmail` INTEGER, PRIMARY KEY(`OrgId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbRangers_LastSeen` ON `DbRangers` (`LastSeen`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DbTelemetryLogging` (`Uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `RangerOrgId` TEXT, `Api` TEXT, `SessionId` TEXT, `Source` TEXT, `EventId` INTEGER, `StartTimeStamp` INTEGER, `EndTimeStamp` INTEGER, `Metadata` TEXT, FOREIGN KEY(`RangerOrgId`) REFERENCES `DbRangers`(`OrgId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLogging_RangerOrgId` ON `DbTelemetryLogging` (`RangerOrgId`)");
        // Second level of the cascade: removing a DbTelemetryLogging row, directly or through a
        // DbRangers delete, also removes its events.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DbTelemetryLoggingEvents` (`Uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `TelemetryId` INTEGER, `Type` INTEGER, `Modifier` TEXT, `Timestamp` INTEGER, FOREIGN KEY(`TelemetryId`) REFERENCES `DbTelemetryLogging`(`Uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLoggingEvents_TelemetryId` ON `DbTelemetryLoggingEvents` (`TelemetryId`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLoggingEvents_Timestamp` ON `DbTelemetryLoggingEvents` (`Timestamp`)");
        // Room stores the schema identity hash in this table and compares it on each open with the
        // first hash given to RoomOpenHelper below, so the literal written on the next line must
        // equal that argument.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fdd97065c2745d8b616941d3f34a1db6')");
      }

      // Used when Room rebuilds the database instead of migrating it; after the four tables are
      // dropped, registered callbacks are told through onDestructiveMigration that all data is
      // gone.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DbLogging`");
        _db.execSQL("DROP TABLE IF EXISTS `DbRangers`");
        _db.execSQL("DROP TABLE IF EXISTS `DbTelemetryLogging`");
        _db.execSQL("DROP TABLE IF EXISTS `DbTelemetryLoggingEvents`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file, forwarding the event to callbacks
      // registered on the builder.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Order matters: mDatabase is stored first, foreign keys are enabled for this connection,
      // and the change tracker is initialised, all before user callbacks see the database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite keeps foreign-key enforcement off per connection unless asked, so without this
        // the cascades declared on the telemetry tables would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Clears full-text-search sync triggers before any migration runs.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // For each table, builds the expected column, foreign-key and index sets, reads the real
      // ones with TableInfo.read and compares them; the first table that differs returns a failure
      // that carries both descriptions, and only when all four match is success returned.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDbLogging = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, SQL type, not-null, position in the primary key (1 for the
        // key column, 0 for the rest), default value and origin.
        _columnsDbLogging.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbLogging.put("Severity", new TableInfo.Column("Severity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbLogging.put("Timestamp", new TableInfo.Column("Timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbLogging.put("Source", new TableInfo.Column("Source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbLogging.put("Message", new TableInfo.Column("Message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDbLogging = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDbLogging = new HashSet<TableInfo.Index>(3);
        // Index arguments are name, unique flag, column list and sort order; all indices here are
        // non-unique and ascending, matching the CREATE INDEX statements.
        _indicesDbLogging.add(new TableInfo.Index("index_DbLogging_Severity", false, Arrays.asList("Severity"), Arrays.asList("ASC")));
        _indicesDbLogging.add(new TableInfo.Index("index_DbLogging_Timestamp", false, Arrays.asList("Timestamp"), Arrays.asList("ASC")));
        _indicesDbLogging.add(new TableInfo.Index("index_DbLogging_Source", false, Arrays.asList("Source"), Arrays.asList("ASC")));
        final TableInfo _infoDbLogging = new TableInfo("DbLogging", _columnsDbLogging, _foreignKeysDbLogging, _indicesDbLogging);
        final TableInfo _existingDbLogging = TableInfo.read(_db, "DbLogging");
        if (! _infoDbLogging.equals(_existingDbLogging)) {
          return new RoomOpenHelper.ValidationResult(false, "DbLogging(com.intel.unite.unite4.Libs.Rooms.DbLogging).\n"
                  + " Expected:\n" + _infoDbLogging + "\n"
                  + " Found:\n" + _existingDbLogging);
        }
        final HashMap<String, TableInfo.Column> _columnsDbRangers = new HashMap<String, TableInfo.Column>(17);
        _columnsDbRangers.put("OrgId", new TableInfo.Column("OrgId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("OrgName", new TableInfo.Column("OrgName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("Url", new TableInfo.Column("Url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("Version", new TableInfo.Column("Version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("MaxApiVersion", new TableInfo.Column("MaxApiVersion", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("LastSeen", new TableInfo.Column("LastSeen", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("LastMetricSent", new TableInfo.Column("LastMetricSent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("AuthTokenEmail", new TableInfo.Column("AuthTokenEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("AuthTokenMachineName", new TableInfo.Column("AuthTokenMachineName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("AuthToken", new TableInfo.Column("AuthToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("EnterpriseKey", new TableInfo.Column("EnterpriseKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("PrivacyMode", new TableInfo.Column("PrivacyMode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("ModeratorToken", new TableInfo.Column("ModeratorToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("ModeratorTokenEmail", new TableInfo.Column("ModeratorTokenEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("CollectUsageAsked", new TableInfo.Column("CollectUsageAsked", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("SupportLink", new TableInfo.Column("SupportLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbRangers.put("AutoGenEmail", new TableInfo.Column("AutoGenEmail", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDbRangers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDbRangers = new HashSet<TableInfo.Index>(1);
        _indicesDbRangers.add(new TableInfo.Index("index_DbRangers_LastSeen", false, Arrays.asList("LastSeen"), Arrays.asList("ASC")));
        final TableInfo _infoDbRangers = new TableInfo("DbRangers", _columnsDbRangers, _foreignKeysDbRangers, _indicesDbRangers);
        final TableInfo _existingDbRangers = TableInfo.read(_db, "DbRangers");
        if (! _infoDbRangers.equals(_existingDbRangers)) {
          return new RoomOpenHelper.ValidationResult(false, "DbRangers(com.intel.unite.unite4.Libs.Rooms.DbRanger).\n"
                  + " Expected:\n" + _infoDbRangers + "\n"
                  + " Found:\n" + _existingDbRangers);
        }
        final HashMap<String, TableInfo.Column> _columnsDbTelemetryLogging = new HashMap<String, TableInfo.Column>(9);
        _columnsDbTelemetryLogging.put("Uid", new TableInfo.Column("Uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("RangerOrgId", new TableInfo.Column("RangerOrgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("Api", new TableInfo.Column("Api", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("SessionId", new TableInfo.Column("SessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("Source", new TableInfo.Column("Source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("EventId", new TableInfo.Column("EventId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("StartTimeStamp", new TableInfo.Column("StartTimeStamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("EndTimeStamp", new TableInfo.Column("EndTimeStamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLogging.put("Metadata", new TableInfo.Column("Metadata", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDbTelemetryLogging = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns, so this encodes the CASCADE and NO ACTION clauses of the
        // CREATE statement.
        _foreignKeysDbTelemetryLogging.add(new TableInfo.ForeignKey("DbRangers", "CASCADE", "NO ACTION",Arrays.asList("RangerOrgId"), Arrays.asList("OrgId")));
        final HashSet<TableInfo.Index> _indicesDbTelemetryLogging = new HashSet<TableInfo.Index>(1);
        _indicesDbTelemetryLogging.add(new TableInfo.Index("index_DbTelemetryLogging_RangerOrgId", false, Arrays.asList("RangerOrgId"), Arrays.asList("ASC")));
        final TableInfo _infoDbTelemetryLogging = new TableInfo("DbTelemetryLogging", _columnsDbTelemetryLogging, _foreignKeysDbTelemetryLogging, _indicesDbTelemetryLogging);
        final TableInfo _existingDbTelemetryLogging = TableInfo.read(_db, "DbTelemetryLogging");
        if (! _infoDbTelemetryLogging.equals(_existingDbTelemetryLogging)) {
          return new RoomOpenHelper.ValidationResult(false, "DbTelemetryLogging(com.intel.unite.unite4.Libs.Rooms.DbTelemetryLogging).\n"
                  + " Expected:\n" + _infoDbTelemetryLogging + "\n"
                  + " Found:\n" + _existingDbTelemetryLogging);
        }
        final HashMap<String, TableInfo.Column> _columnsDbTelemetryLoggingEvents = new HashMap<String, TableInfo.Column>(5);
        _columnsDbTelemetryLoggingEvents.put("Uid", new TableInfo.Column("Uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLoggingEvents.put("TelemetryId", new TableInfo.Column("TelemetryId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLoggingEvents.put("Type", new TableInfo.Column("Type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLoggingEvents.put("Modifier", new TableInfo.Column("Modifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDbTelemetryLoggingEvents.put("Timestamp", new TableInfo.Column("Timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDbTelemetryLoggingEvents = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDbTelemetryLoggingEvents.add(new TableInfo.ForeignKey("DbTelemetryLogging", "CASCADE", "NO ACTION",Arrays.asList("TelemetryId"), Arrays.asList("Uid")));
        final HashSet<TableInfo.Index> _indicesDbTelemetryLoggingEvents = new HashSet<TableInfo.Index>(2);
        _indicesDbTelemetryLoggingEvents.add(new TableInfo.Index("index_DbTelemetryLoggingEvents_TelemetryId", false, Arrays.asList("TelemetryId"), Arrays.asList("ASC")));
        _indicesDbTelemetryLoggingEvents.add(new TableInfo.Index("index_DbTelemetryLoggingEvents_Timestamp", false, Arrays.asList("Timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoDbTelemetryLoggingEvents = new TableInfo("DbTelemetryLoggingEvents", _columnsDbTelemetryLoggingEvents, _foreignKeysDbTelemetryLoggingEvents, _indicesDbTelemetryLoggingEvents);
        final TableInfo _existingDbTelemetryLoggingEvents = TableInfo.read(_db, "DbTelemetryLoggingEvents");
        if (! _infoDbTelemetryLoggingEvents.equals(_existingDbTelemetryLoggingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "DbTelemetryLoggingEvents(com.intel.unite.unite4.Libs.Rooms.DbTelemetryLoggingEvent).\n"
                  + " Expected:\n" + _infoDbTelemetryLoggingEvents + "\n"
                  + " Found:\n" + _existingDbTelemetryLoggingEvents);
        }
        // Reached only after all four comparisons passed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fdd97065c2745d8b616941d3f34a1db6", "18dc0774c3d445fcdd81949d6d4d20d2");
    // The helper takes its file name from the Room configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Registers the four table names so observers are notified when writes touch them; the empty
  // maps mean no shadow tables and no views need mapping.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DbLogging","DbRangers","DbTelemetryLogging","DbTelemetryLoggingEvents");
  }

  // Empties all four tables in one transaction; assertNotMainThread rejects the call on the main
  // thread unless the builder allowed main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, foreign-key checks are deferred to commit, so deleting DbRangers before
    // its child tables inside the transaction does not fail; on older versions enforcement is
    // switched off for the whole operation and restored in the finally block.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `DbLogging`");
      // With foreign keys on, this delete already cascades into both telemetry tables, which makes
      // the next two deletes act on whatever rows remain.
      _db.execSQL("DELETE FROM `DbRangers`");
      _db.execSQL("DELETE FROM `DbTelemetryLogging`");
      _db.execSQL("DELETE FROM `DbTelemetryLoggingEvents`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Runs after the transaction ends, even on failure: the checkpoint flushes the write-ahead
      // log and VACUUM reclaims space, and VACUUM is skipped while a transaction is still open
      // because SQLite does not allow it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs, which Room checks
  // against the converters supplied when the database is built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DbLoggingDao.class, DbLoggingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DbRangerDao.class, DbRangerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DbTelemetryLoggingDao.class, DbTelemetryLoggingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DbTelemetryLoggingEventDao.class, DbTelemetryLoggingEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs or auto-migrations are declared, so an empty set and an empty list are
  // returned.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  // Double-checked locking: the unlocked read serves the common case, and the second null check
  // inside the lock stops two threads that both saw null from building two DAOs.
  @Override
  public DbLoggingDao dbLoggingDao() {
    if (_dbLoggingDao != null) {
      return _dbLoggingDao;
    } else {
      synchronized(this) {
        if(_dbLoggingDao == null) {
          _dbLoggingDao = new DbLoggingDao_Impl(this);
        }
        return _dbLoggingDao;
      }
    }
  }

  @Override
  public DbRangerDao dbRangerDao() {
    if (_dbRangerDao != null) {
      return _dbRangerDao;
    } else {
      synchronized(this) {
        if(_dbRangerDao == null) {
          _dbRangerDao = new DbRangerDao_Impl(this);
        }
        return _dbRangerDao;
      }
    }
  }

  @Override
  public DbTelemetryLoggingDao dbTelemetryLoggingDao() {
    if (_dbTelemetryLoggingDao != null) {
      return _dbTelemetryLoggingDao;
    } else {
      synchronized(this) {
        if(_dbTelemetryLoggingDao == null) {
          _dbTelemetryLoggingDao = new DbTelemetryLoggingDao_Impl(this);
        }
        return _dbTelemetryLoggingDao;
      }
    }
  }

  @Override
  public DbTelemetryLoggingEventDao dbTelemetryLoggingEventDao() {
    if (_dbTelemetryLoggingEventDao != null) {
      return _dbTelemetryLoggingEventDao;
    } else {
      synchronized(this) {
        if(_dbTelemetryLoggingEventDao == null) {
          _dbTelemetryLoggingEventDao = new DbTelemetryLoggingEventDao_Impl(this);
        }
        return _dbTelemetryLoggingEventDao;
      }
    }
  }
}
