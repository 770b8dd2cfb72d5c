/*
 * Provides Room-backed storage for DbTelemetryLoggingEvent rows with two operations: inserting one
 * event, and listing the events of one telemetry log. The insert binds an event's five fields
 * through a prebuilt adapter inside its own transaction. The lookup binds the log id into a pooled
 * query, reads each row's columns, and builds each immutable event through its five-argument
 * constructor.
 */
package com.intel.unite.unite4.Libs.Rooms;

import android.database.Cursor;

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
 * Room DAO for the DbTelemetryLoggingEvents table, in the same form as DbRangerDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbTelemetryLoggingEventDao_Impl implements DbTelemetryLoggingEventDao {
  // The shared database that both the insert and the query run against.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert.
  private final EntityInsertionAdapter<DbTelemetryLoggingEvent> __insertionAdapterOfDbTelemetryLoggingEvent;

  public DbTelemetryLoggingEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbTelemetryLoggingEvent = new EntityInsertionAdapter<DbTelemetryLoggingEvent>(__db) {
      @Override
      public String createQuery() {
        // The TelemetryId must name an existing DbTelemetryLogging row, or the foreign key aborts
        // the insert.
        return "INSERT OR ABORT INTO `DbTelemetryLoggingEvents` (`Uid`,`TelemetryId`,`Type`,`Modifier`,`Timestamp`) VALUES (?,?,?,?,?)";
      }

      // Slots 1 to 5 follow the column order of the INSERT; the Integer type is widened to a long.
      @Override
      public void bind(SupportSQLiteStatement stmt, DbTelemetryLoggingEvent value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
        if (value.getTelemetryId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTelemetryId());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getType());
        }
        if (value.getModifier() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getModifier());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getTimestamp());
        }
      }
    };
  }

  @Override
  public void insert(final DbTelemetryLoggingEvent inEvent) {
    // Room throws if called inside a suspending transaction; blocking calls are not allowed there.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The generated row id is discarded. If the insert throws, setTransactionSuccessful is
      // skipped, so endTransaction rolls back and the exception propagates.
      __insertionAdapterOfDbTelemetryLoggingEvent.insert(inEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DbTelemetryLoggingEvent> loadAllByBaseTelemetryLog(final Long telemetryId) {
    final String _sql = "SELECT * FROM DbTelemetryLoggingEvents WHERE TelemetryId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the result is an empty list.
    if (telemetryId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, telemetryId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied, and no cancellation signal is given.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved once before the loop; a missing column throws before any row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "Uid");
      final int _cursorIndexOfTelemetryId = CursorUtil.getColumnIndexOrThrow(_cursor, "TelemetryId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "Modifier");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "Timestamp");
      final List<DbTelemetryLoggingEvent> _result = new ArrayList<DbTelemetryLoggingEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbTelemetryLoggingEvent _item;
        final Long _tmpUid;
        // isNull is checked first because getLong and getInt return 0 for NULL columns.
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getLong(_cursorIndexOfUid);
        }
        final Long _tmpTelemetryId;
        if (_cursor.isNull(_cursorIndexOfTelemetryId)) {
          _tmpTelemetryId = null;
        } else {
          _tmpTelemetryId = _cursor.getLong(_cursorIndexOfTelemetryId);
        }
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final String _tmpModifier;
        if (_cursor.isNull(_cursorIndexOfModifier)) {
          _tmpModifier = null;
        } else {
          _tmpModifier = _cursor.getString(_cursorIndexOfModifier);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // Built only after every column is read, since the entity's fields are final and it has no
        // setters.
        _item = new DbTelemetryLoggingEvent(_tmpUid,_tmpTelemetryId,_tmpType,_tmpModifier,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first, then the pooled query is released for reuse even if a row
      // failed to map.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because no column needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
