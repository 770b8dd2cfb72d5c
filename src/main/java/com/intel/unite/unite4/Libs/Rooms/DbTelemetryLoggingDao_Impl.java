/*
 * Provides Room-backed storage for DbTelemetryLogging rows: insert, delete by uid, and three
 * lookups by uid, by org id, and by org id before a start time. Inserts and deletes run each
 * statement through a prebuilt adapter inside its own transaction. Every query method only builds
 * and binds a pooled RoomSQLiteQuery, then hands it to __loadList, which runs it, maps each row to
 * an entity through its setters, and releases both cursor and query. The one RoomDatabase passed
 * to the constructor is shared by all methods and both adapters.
 */
package com.intel.unite.unite4.Libs.Rooms;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the DbTelemetryLogging table, in the same form as DbRangerDao_Impl. Deleting a row
 * cascades to its DbTelemetryLoggingEvents rows.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbTelemetryLoggingDao_Impl implements DbTelemetryLoggingDao {
  // Every method runs against this database; the adapters are bound to it in the constructor.
  private final RoomDatabase __db;

  // Built once and reused for each insert, so the INSERT text from createQuery is prepared only
  // when first needed rather than per call.
  private final EntityInsertionAdapter<DbTelemetryLogging> __insertionAdapterOfDbTelemetryLogging;

  private final EntityDeletionOrUpdateAdapter<DbTelemetryLogging> __deletionAdapterOfDbTelemetryLogging;

  // Both adapters are created here, before any method can run, so insert and delete never see a
  // null adapter.
  public DbTelemetryLoggingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbTelemetryLogging = new EntityInsertionAdapter<DbTelemetryLogging>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `DbTelemetryLogging` (`Uid`,`RangerOrgId`,`Api`,`SessionId`,`Source`,`EventId`,`StartTimeStamp`,`EndTimeStamp`,`Metadata`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Slots 1 to 9 follow the column order of the INSERT above; every slot is bound on each
      // call, with NULL for a null field.
      @Override
      public void bind(SupportSQLiteStatement stmt, DbTelemetryLogging value) {
        // A null uid binds NULL, so SQLite assigns the next id.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
        if (value.getRangerOrgId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRangerOrgId());
        }
        if (value.getApi() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getApi());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSessionId());
        }
        if (value.getSource() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSource());
        }
        if (value.getEventId() == null) {
          stmt.bindNull(6);
        } else {
          // The Integer event id is widened to a long for SQLite; __loadList reads it back with
          // getInt.
          stmt.bindLong(6, value.getEventId());
        }
        if (value.getStartTimestamp() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartTimestamp());
        }
        if (value.getEndTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndTimestamp());
        }
        if (value.getMetadata() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMetadata());
        }
      }
    };
    // Only the uid is bound, so the other fields of the passed object play no part in which row is
    // deleted; a null uid binds NULL, and `Uid = NULL` is never true in SQL, so nothing is
    // deleted.
    this.__deletionAdapterOfDbTelemetryLogging = new EntityDeletionOrUpdateAdapter<DbTelemetryLogging>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DbTelemetryLogging` WHERE `Uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbTelemetryLogging value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
      }
    };
  }

  // Returns the row id SQLite assigned.
  @Override
  public Long insert(final DbTelemetryLogging inTLog) {
    // Room throws here if the call is made inside a suspending transaction, where a blocking call
    // like this one is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With INSERT OR ABORT, a constraint failure such as an existing Uid throws,
      // setTransactionSuccessful is skipped, and endTransaction then rolls back before the
      // exception reaches the caller.
      long _result = __insertionAdapterOfDbTelemetryLogging.insertAndReturnId(inTLog);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits only if the transaction was marked successful above; otherwise it rolls back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DbTelemetryLogging inTLog) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A uid matching no row deletes nothing and raises no error; the affected-row count is
      // discarded.
      __deletionAdapterOfDbTelemetryLogging.handle(inTLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DbTelemetryLogging> loadAll() {
    final String _sql = "SELECT * FROM DbTelemetryLogging";
    // The 0 is the number of bind arguments; the query object comes from Room's pool and
    // __loadList returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __loadList(_statement);
  }

  // Returns null when no row has this uid.
  @Override
  public DbTelemetryLogging loadById(final Long uid) {
    final String _sql = "SELECT * FROM DbTelemetryLogging WHERE Uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, which matches no row, so the method then returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, uid);
    }
    final List<DbTelemetryLogging> _rows = __loadList(_statement);
    // If several rows matched, only the first one the cursor returns is kept.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  @Override
  public List<DbTelemetryLogging> loadAllByOrgId(final String rangerOrgId) {
    final String _sql = "SELECT * FROM DbTelemetryLogging WHERE RangerOrgId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in loadById, a null org id matches nothing, so the result is an empty list, not every
    // row.
    if (rangerOrgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rangerOrgId);
    }
    return __loadList(_statement);
  }

  @Override
  public List<DbTelemetryLogging> loadAllByOrgIdBeforeTimestamp(final String rangerOrgId, final Long timestamp) {
    // The comparison is strict and there is no ORDER BY: with timestamp 1000 a row starting at 999
    // qualifies and one at 1000 does not, and when more than 20 rows qualify, which 20 come back
    // is left to SQLite. Rows with a NULL StartTimeStamp never match.
    final String _sql = "SELECT * FROM DbTelemetryLogging WHERE RangerOrgId = ? AND StartTimeStamp < ? LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (rangerOrgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rangerOrgId);
    }
    _argIndex = 2;
    if (timestamp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, timestamp);
    }
    return __loadList(_statement);
  }

  // Runs a bound query and maps every row to a DbTelemetryLogging; the cursor and the pooled query
  // are released before returning.
  private List<DbTelemetryLogging> __loadList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied, and null passes no cancellation signal; the query runs
    // without an explicit transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once before the loop; a missing column throws here rather
      // than partway through the rows.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "Uid");
      final int _cursorIndexOfRangerOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "RangerOrgId");
      final int _cursorIndexOfApi = CursorUtil.getColumnIndexOrThrow(_cursor, "Api");
      final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "SessionId");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "EventId");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTimeStamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "EndTimeStamp");
      final int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "Metadata");
      // Pre-sized from the row count, so an empty result gives an empty list, never null.
      final List<DbTelemetryLogging> _result = new ArrayList<DbTelemetryLogging>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbTelemetryLogging _item;
        _item = new DbTelemetryLogging();
        final Long _tmpUid;
        // The isNull check is needed because getLong returns 0 for a NULL column, which would turn
        // a missing uid into 0.
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        }
        _item.setUid(_tmpUid);
        final String _tmpRangerOrgId;
        if (_cursor.isNull(_cursorIndexOfRangerOrgId)) {
          _tmpRangerOrgId = null;
        } else {
          _tmpRangerOrgId = _cursor.getString(_cursorIndexOfRangerOrgId);
        }
        _item.setRangerOrgId(_tmpRangerOrgId);
        final String _tmpApi;
        if (_cursor.isNull(_cursorIndexOfApi)) {
          _tmpApi = null;
        } else {
          _tmpApi = _cursor.getString(_cursorIndexOfApi);
        }
        _item.setApi(_tmpApi);
        final String _tmpSessionId;
        if (_cursor.isNull(_cursorIndexOfSessionId)) {
          _tmpSessionId = null;
        } else {
          _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        }
        _item.setSessionId(_tmpSessionId);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        _item.setSource(_tmpSource);
        final Integer _tmpEventId;
        if (_cursor.isNull(_cursorIndexOfEventId)) {
          _tmpEventId = null;
        } else {
          // EventId is read as an int to match the entity's Integer field.
          _tmpEventId = _cursor.getInt(_cursorIndexOfEventId);
        }
        _item.setEventId(_tmpEventId);
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        _item.setStartTimestamp(_tmpStartTimestamp);
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        _item.setEndTimestamp(_tmpEndTimestamp);
        final String _tmpMetadata;
        if (_cursor.isNull(_cursorIndexOfMetadata)) {
          _tmpMetadata = null;
        } else {
          _tmpMetadata = _cursor.getString(_cursorIndexOfMetadata);
        }
        _item.setMetadata(_tmpMetadata);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released; after release the pooled query may be
      // reused and must not be touched.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps to a plain Long, Integer or String without a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
