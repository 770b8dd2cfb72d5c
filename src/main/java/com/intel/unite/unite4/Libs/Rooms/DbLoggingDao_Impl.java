/*
 * Implements DbLoggingDao with hand-bound SQL against the DbLogging table of the given Room
 * database. Writes go through one of three paths: an insertion adapter, a deletion adapter keyed
 * on uid, or a shared pooled statement that trims old rows. Each write runs in its own
 * transaction, which commits only if setTransactionSuccessful is reached, so an exception rolls it
 * back. Reads acquire a pooled RoomSQLiteQuery, bind its arguments by position starting at 1, and
 * pass it to one of two private mappers. The mappers turn the cursor into DbLogging objects or
 * integers, then release both the cursor and the query. Severity is compared as the stored
 * ordinal, so a smaller number means more severe.
 */
package com.intel.unite.unite4.Libs.Rooms;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the DbLogging table, in the same form as DbRangerDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DbLoggingDao_Impl implements DbLoggingDao {
  // Every adapter and statement below is built against this database and runs on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DbLogging> __insertionAdapterOfDbLogging;

  private final EntityDeletionOrUpdateAdapter<DbLogging> __deletionAdapterOfDbLogging;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThenOffset;

  public DbLoggingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapters and shared statement are created once per DAO and reused on every call.
    this.__insertionAdapterOfDbLogging = new EntityInsertionAdapter<DbLogging>(__db) {
      @Override
      public String createQuery() {
        // A null uid binds NULL, so SQLite assigns the next id.
        return "INSERT OR ABORT INTO `DbLogging` (`uid`,`Severity`,`Timestamp`,`Source`,`Message`) VALUES (?,?,?,?,?)";
      }

      // Parameters are bound in the column order of the INSERT, 1 to 5, and each null field is
      // bound as NULL rather than skipped.
      @Override
      public void bind(SupportSQLiteStatement stmt, DbLogging value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
        if (value.getSeverity() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getSeverity());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTimestamp());
        }
        if (value.getSource() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSource());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
      }
    };
    this.__deletionAdapterOfDbLogging = new EntityDeletionOrUpdateAdapter<DbLogging>(__db) {
      @Override
      public String createQuery() {
        // A null uid binds NULL, and `uid = NULL` is never true, so such an object deletes
        // nothing.
        return "DELETE FROM `DbLogging` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbLogging value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUid());
        }
      }
    };
    this.__preparedStmtOfDeleteOlderThenOffset = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery returns the Timestamp of the row at position offset in ascending order, and
        // every row at or before that time is deleted. With timestamps 10, 20, 20, 30 and offset
        // 1, it returns 20, and three rows go. When offset is at least the row count, the subquery
        // gives NULL, and nothing is deleted.
        final String _query = "DELETE FROM DbLogging WHERE Timestamp <= (SELECT Timestamp FROM DbLogging ORDER BY Timestamp ASC limit 1 offset ?)";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DbLogging inLogging) {
    // Each public method first checks that it is not being called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // OR ABORT makes a constraint failure, such as a duplicate uid, throw. The transaction then
      // ends without being marked successful.
      __insertionAdapterOfDbLogging.insert(inLogging);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DbLogging logging) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDbLogging.handle(logging);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOlderThenOffset(final int inOffset) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken from the pool. It is handed back only in the finally block,
    // after the transaction ends, so a failed delete still returns it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThenOffset.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, inOffset);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThenOffset.release(_stmt);
    }
  }

  @Override
  public List<DbLogging> loadAll() {
    // Newest first, by Timestamp.
    final String _sql = "SELECT * FROM DbLogging ORDER BY Timestamp DESC;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __loadList(_statement);
  }

  @Override
  public List<DbLogging> loadAfterTimestamp(final long inTimestamp) {
    // Strictly later than inTimestamp, in insertion id order; SQLite reads UID and uid as the same
    // column.
    final String _sql = "SELECT * FROM DbLogging WHERE Timestamp > ? ORDER BY UID ASC;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inTimestamp);
    return __loadList(_statement);
  }

  @Override
  public List<DbLogging> loadAfterTimestampWithSeverity(final long inTimestamp, final int inSeverity) {
    // Exact severity match only, unlike loadNumberWithSeverityOrGreater.
    final String _sql = "SELECT * FROM DbLogging WHERE Timestamp > ? AND Severity = ? ORDER BY UID;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inTimestamp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, inSeverity);
    return __loadList(_statement);
  }

  @Override
  public List<DbLogging> loadNumberWithSeverty(final int inSeverity, final int inLimit) {
    // There is no ORDER BY, so which matching rows fill the limit is not fixed by the query.
    // SQLite treats a negative limit as no limit.
    final String _sql = "SELECT * FROM DbLogging WHERE Severity = ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inSeverity);
    _argIndex = 2;
    _statement.bindLong(_argIndex, inLimit);
    return __loadList(_statement);
  }

  @Override
  public List<DbLogging> loadNumberWithSeverityOrGreater(final int inSeverity, final int inLimit) {
    // Because the ordinals put the most severe first, passing 1 (WARN) returns ERROR and WARN
    // rows. Rows with a NULL Severity never match.
    final String _sql = "SELECT * FROM DbLogging WHERE Severity <= ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inSeverity);
    _argIndex = 2;
    _statement.bindLong(_argIndex, inLimit);
    return __loadList(_statement);
  }

  @Override
  public List<Integer> getOffsetId(final int inOffset) {
    // Returns at most one UID, that of the row at position offset by ascending Timestamp. The list
    // is empty when the offset is at least the row count.
    final String _sql = "SELECT UID FROM DbLogging ORDER BY Timestamp ASC LIMIT 1 OFFSET ?;";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, inOffset);
    return __loadIntegers(_statement);
  }

  @Override
  public List<Integer> getLogCount() {
    // COUNT(*) always yields exactly one row, even on an empty table where it is 0, so the list
    // holds one element.
    final String _sql = "SELECT COUNT(*) FROM DbLogging LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __loadIntegers(_statement);
  }

  // Runs a bound query and maps every row to a DbLogging; the cursor and the pooled query are
  // released before returning.
  private List<DbLogging> __loadList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // Column positions are looked up once by name before the loop, and a missing column throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "Severity");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "Timestamp");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "Source");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "Message");
      // The list is presized to the cursor's row count.
      final List<DbLogging> _result = new ArrayList<DbLogging>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbLogging _item;
        _item = new DbLogging();
        final Integer _tmpUid;
        // Each nullable column is checked with isNull first, so a NULL stays null instead of being
        // read as a number.
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        }
        _item.setUid(_tmpUid);
        final Integer _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getInt(_cursorIndexOfSeverity);
        }
        _item.setSeverity(_tmpSeverity);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        _item.setSource(_tmpSource);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        _item.setMessage(_tmpMessage);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when mapping throws, so the pooled
      // query is always returned.
      _cursor.close();
      _statement.release();
    }
  }

  // Reads the first column of every row as a nullable Integer.
  private List<Integer> __loadIntegers(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        // Only column 0 is read, so each caller's query must select the wanted value first.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // All DbLogging columns are Integer, Long or String, which need no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
