/*
 * Stores and reads DbRanger records in the DbRangers table through a Room database. The
 * constructor builds three entity adapters: an insert of all 17 columns, a delete matched by
 * OrgId, and a full-row update matched by OrgId. It also builds three reusable statements that set
 * LastSeen, delete rows by a LastSeen cutoff, and clear the three auth-token columns. Every write
 * binds its values and runs inside a transaction on the shared database, so it is committed only
 * when the statement returns without throwing. Every read runs a pooled query, turns each row into
 * a new DbRanger with SQL NULL kept as Java null, and closes the cursor and releases the query in
 * a finally block.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class DbRangerDao_Impl implements DbRangerDao {
  // Shared database handle that every adapter and statement below is bound to. Every method here
  // opens and ends its transaction on this one object.
  private final RoomDatabase __db;

  // Writes a whole DbRanger as a new row. With INSERT OR ABORT, a constraint violation throws out
  // of insert() before the transaction is marked successful, so nothing is kept.
  private final EntityInsertionAdapter<DbRanger> __insertionAdapterOfDbRanger;

  // Deletes the row whose OrgId equals the given object's OrgId; none of the object's other fields
  // take part in the match.
  private final EntityDeletionOrUpdateAdapter<DbRanger> __deletionAdapterOfDbRanger;

  // Rewrites all 17 columns of the row whose OrgId equals the object's OrgId. OrgId is set and
  // matched from the same getter, so an update can never move a row to a different OrgId.
  private final EntityDeletionOrUpdateAdapter<DbRanger> __updateAdapterOfDbRanger;

  // Compiled once and reused: acquire() hands out the statement and release() must give it back,
  // which each caller below does in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfUpdateOrgLastSeen;

  // Reusable delete keyed on a LastSeen cutoff; used only by deleteOlderThen.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThen;

  // Reusable update that nulls the auth-token columns of one OrgId; used only by clearAuthToken.
  private final SharedSQLiteStatement __preparedStmtOfClearAuthToken;

  public DbRangerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDbRanger = new EntityInsertionAdapter<DbRanger>(__db) {
      @Override
      public String createQuery() {
        // The column order in this list fixes placeholder numbers 1 to 17, and bind() below must
        // use the same numbers: OrgId is 1, and so on to AutoGenEmail at 17. Reordering one
        // without the other silently writes values into the wrong columns.
        return "INSERT OR ABORT INTO `DbRangers` (`OrgId`,`OrgName`,`Url`,`Version`,`MaxApiVersion`,`LastSeen`,`LastMetricSent`,`AuthTokenEmail`,`AuthTokenMachineName`,`AuthToken`,`EnterpriseKey`,`PrivacyMode`,`ModeratorToken`,`ModeratorTokenEmail`,`CollectUsageAsked`,`SupportLink`,`AutoGenEmail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbRanger value) {
        // Each nullable property is bound either as SQL NULL or as a typed value. For example, an
        // OrgName of null stores NULL, and "x" stores the text "x".
        if (value.getOrgId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getOrgId());
        }
        if (value.getOrgName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOrgName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          // The Integer Version is widened to a long because the statement only offers bindLong
          // for integer values; it is read back later with getInt.
          stmt.bindLong(4, value.getVersion());
        }
        if (value.getMaxApiVersion() == null) {
          stmt.bindNull(5);
        } else {
          // MaxApiVersion is the only floating-point column and is the only one bound with
          // bindDouble.
          stmt.bindDouble(5, value.getMaxApiVersion());
        }
        if (value.getLastSeen() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getLastSeen());
        }
        if (value.getLastMetricSent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLastMetricSent());
        }
        if (value.getAuthTokenEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAuthTokenEmail());
        }
        if (value.getAuthTokenMachineName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAuthTokenMachineName());
        }
        if (value.getAuthTokenString() == null) {
          stmt.bindNull(10);
        } else {
          // The getAuthTokenString property is stored in the column named AuthToken, not
          // AuthTokenString; the readers below map it back the same way.
          stmt.bindString(10, value.getAuthTokenString());
        }
        if (value.getEnterpriseKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEnterpriseKey());
        }
        if (value.getPrivacyMode() == null) {
          stmt.bindNull(12);
        } else {
          // PrivacyMode, CollectUsageAsked and AutoGenEmail are Integer properties stored as SQL
          // integers through bindLong.
          stmt.bindLong(12, value.getPrivacyMode());
        }
        if (value.getModeratorToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModeratorToken());
        }
        if (value.getModeratorTokenEmail() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getModeratorTokenEmail());
        }
        if (value.getCollectUsageAsked() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getCollectUsageAsked());
        }
        if (value.getSupportLink() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSupportLink());
        }
        if (value.getAutoGenEmail() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getAutoGenEmail());
        }
      }
    };
    this.__deletionAdapterOfDbRanger = new EntityDeletionOrUpdateAdapter<DbRanger>(__db) {
      @Override
      public String createQuery() {
        // When OrgId is null, the bind below produces `OrgId = NULL`, which is never true in SQL,
        // so deleting such an object removes nothing.
        return "DELETE FROM `DbRangers` WHERE `OrgId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbRanger value) {
        if (value.getOrgId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getOrgId());
        }
      }
    };
    this.__updateAdapterOfDbRanger = new EntityDeletionOrUpdateAdapter<DbRanger>(__db) {
      @Override
      public String createQuery() {
        // This statement has 18 placeholders: 17 for the SET list, in the same order as the
        // insert, plus one for the WHERE key. OR ABORT makes a constraint conflict throw instead
        // of changing the row.
        return "UPDATE OR ABORT `DbRangers` SET `OrgId` = ?,`OrgName` = ?,`Url` = ?,`Version` = ?,`MaxApiVersion` = ?,`LastSeen` = ?,`LastMetricSent` = ?,`AuthTokenEmail` = ?,`AuthTokenMachineName` = ?,`AuthToken` = ?,`EnterpriseKey` = ?,`PrivacyMode` = ?,`ModeratorToken` = ?,`ModeratorTokenEmail` = ?,`CollectUsageAsked` = ?,`SupportLink` = ?,`AutoGenEmail` = ? WHERE `OrgId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DbRanger value) {
        // Placeholders 1 to 17 are bound exactly as in the insertion adapter, so both stay in step
        // with the shared column order.
        if (value.getOrgId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getOrgId());
        }
        if (value.getOrgName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOrgName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUrl());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getVersion());
        }
        if (value.getMaxApiVersion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getMaxApiVersion());
        }
        if (value.getLastSeen() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getLastSeen());
        }
        if (value.getLastMetricSent() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLastMetricSent());
        }
        if (value.getAuthTokenEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAuthTokenEmail());
        }
        if (value.getAuthTokenMachineName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAuthTokenMachineName());
        }
        if (value.getAuthTokenString() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAuthTokenString());
        }
        if (value.getEnterpriseKey() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getEnterpriseKey());
        }
        if (value.getPrivacyMode() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getPrivacyMode());
        }
        if (value.getModeratorToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getModeratorToken());
        }
        if (value.getModeratorTokenEmail() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getModeratorTokenEmail());
        }
        if (value.getCollectUsageAsked() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getCollectUsageAsked());
        }
        if (value.getSupportLink() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSupportLink());
        }
        if (value.getAutoGenEmail() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getAutoGenEmail());
        }
        // Placeholder 18 repeats OrgId for the WHERE clause. A null OrgId matches no row, so the
        // update changes nothing.
        if (value.getOrgId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getOrgId());
        }
      }
    };
    this.__preparedStmtOfUpdateOrgLastSeen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only LastSeen for one OrgId. Setting it to NULL keeps that row out of every
        // later deleteOlderThen, because comparisons with NULL are never true.
        final String _query = "UPDATE DbRangers SET LastSeen = ? WHERE OrgId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlderThen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The cutoff is inclusive. With 1000, rows with LastSeen 999 and 1000 are deleted, while
        // rows with 1001 or with a NULL LastSeen are kept.
        final String _query = "DELETE FROM DbRangers WHERE LastSeen <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAuthToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears only AuthToken, AuthTokenMachineName and AuthTokenEmail. ModeratorToken and
        // ModeratorTokenEmail are left as they are.
        final String _query = "UPDATE DbRangers SET AuthToken=NULL, AuthTokenMachineName=NULL, AuthTokenEmail=NULL WHERE OrgId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DbRanger rangers) {
    // Room's check that this blocking call is not made from inside a suspending transaction; it
    // throws if it is.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDbRanger.insert(rangers);
      // This is reached only when the insert did not throw. endTransaction in the finally block
      // then commits if the transaction was marked successful, and otherwise rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DbRanger rangers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDbRanger.handle(rangers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DbRanger rangers) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDbRanger.handle(rangers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOrgLastSeen(final Long newTimestamp, final String inOrgId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOrgLastSeen.acquire();
    int _argIndex = 1;
    if (newTimestamp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, newTimestamp);
    }
    _argIndex = 2;
    if (inOrgId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inOrgId);
    }
    __db.beginTransaction();
    try {
      // Runs the UPDATE; the returned count of changed rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, and in the finally block, so it goes
      // back for reuse even when the update throws.
      __preparedStmtOfUpdateOrgLastSeen.release(_stmt);
    }
  }

  @Override
  public void deleteOlderThen(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThen.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timestamp);
    __db.beginTransaction();
    try {
      // Removes every matching row in one statement, so either all of them go or, on failure, none
      // do.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThen.release(_stmt);
    }
  }

  @Override
  public void clearAuthToken(final String inOrgId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAuthToken.acquire();
    int _argIndex = 1;
    if (inOrgId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, inOrgId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is handed back whether or not the UPDATE succeeded.
      __preparedStmtOfClearAuthToken.release(_stmt);
    }
  }

  @Override
  public List<DbRanger> loadAll() {
    final String _sql = "SELECT * FROM DbRangers";
    // Takes a query object from Room's pool with zero bind arguments; the release in the finally
    // block returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments ask for the cursor as is, with no in-memory copy and no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // right away if a column is missing, for example after a schema rename.
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgId");
      final int _cursorIndexOfOrgName = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgName");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "Url");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "Version");
      final int _cursorIndexOfMaxApiVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxApiVersion");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "LastSeen");
      final int _cursorIndexOfLastMetricSent = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMetricSent");
      final int _cursorIndexOfAuthTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenEmail");
      final int _cursorIndexOfAuthTokenMachineName = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenMachineName");
      // The AuthToken column is read into the AuthTokenString property, the reverse of the bind
      // mapping.
      final int _cursorIndexOfAuthTokenString = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthToken");
      final int _cursorIndexOfEnterpriseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "EnterpriseKey");
      final int _cursorIndexOfPrivacyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "PrivacyMode");
      final int _cursorIndexOfModeratorToken = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorToken");
      final int _cursorIndexOfModeratorTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorTokenEmail");
      final int _cursorIndexOfCollectUsageAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "CollectUsageAsked");
      final int _cursorIndexOfSupportLink = CursorUtil.getColumnIndexOrThrow(_cursor, "SupportLink");
      final int _cursorIndexOfAutoGenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoGenEmail");
      // The list is sized from the cursor's row count, so it does not grow while rows are added.
      final List<DbRanger> _result = new ArrayList<DbRanger>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbRanger _item;
        _item = new DbRanger();
        final String _tmpOrgId;
        // isNull is checked before each typed read, so an SQL NULL stays a Java null instead of
        // whatever the typed getter returns for NULL.
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        _item.setOrgId(_tmpOrgId);
        final String _tmpOrgName;
        if (_cursor.isNull(_cursorIndexOfOrgName)) {
          _tmpOrgName = null;
        } else {
          _tmpOrgName = _cursor.getString(_cursorIndexOfOrgName);
        }
        _item.setOrgName(_tmpOrgName);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _item.setUrl(_tmpUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        final Double _tmpMaxApiVersion;
        if (_cursor.isNull(_cursorIndexOfMaxApiVersion)) {
          _tmpMaxApiVersion = null;
        } else {
          // MaxApiVersion is read with getDouble to match how it was bound.
          _tmpMaxApiVersion = _cursor.getDouble(_cursorIndexOfMaxApiVersion);
        }
        _item.setMaxApiVersion(_tmpMaxApiVersion);
        final Long _tmpLastSeen;
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _tmpLastSeen = null;
        } else {
          _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        }
        _item.setLastSeen(_tmpLastSeen);
        final Long _tmpLastMetricSent;
        if (_cursor.isNull(_cursorIndexOfLastMetricSent)) {
          _tmpLastMetricSent = null;
        } else {
          _tmpLastMetricSent = _cursor.getLong(_cursorIndexOfLastMetricSent);
        }
        _item.setLastMetricSent(_tmpLastMetricSent);
        final String _tmpAuthTokenEmail;
        if (_cursor.isNull(_cursorIndexOfAuthTokenEmail)) {
          _tmpAuthTokenEmail = null;
        } else {
          _tmpAuthTokenEmail = _cursor.getString(_cursorIndexOfAuthTokenEmail);
        }
        _item.setAuthTokenEmail(_tmpAuthTokenEmail);
        final String _tmpAuthTokenMachineName;
        if (_cursor.isNull(_cursorIndexOfAuthTokenMachineName)) {
          _tmpAuthTokenMachineName = null;
        } else {
          _tmpAuthTokenMachineName = _cursor.getString(_cursorIndexOfAuthTokenMachineName);
        }
        _item.setAuthTokenMachineName(_tmpAuthTokenMachineName);
        final String _tmpAuthTokenString;
        if (_cursor.isNull(_cursorIndexOfAuthTokenString)) {
          _tmpAuthTokenString = null;
        } else {
          _tmpAuthTokenString = _cursor.getString(_cursorIndexOfAuthTokenString);
        }
        _item.setAuthTokenString(_tmpAuthTokenString);
        final String _tmpEnterpriseKey;
        if (_cursor.isNull(_cursorIndexOfEnterpriseKey)) {
          _tmpEnterpriseKey = null;
        } else {
          _tmpEnterpriseKey = _cursor.getString(_cursorIndexOfEnterpriseKey);
        }
        _item.setEnterpriseKey(_tmpEnterpriseKey);
        final Integer _tmpPrivacyMode;
        if (_cursor.isNull(_cursorIndexOfPrivacyMode)) {
          _tmpPrivacyMode = null;
        } else {
          _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
        }
        _item.setPrivacyMode(_tmpPrivacyMode);
        final String _tmpModeratorToken;
        if (_cursor.isNull(_cursorIndexOfModeratorToken)) {
          _tmpModeratorToken = null;
        } else {
          _tmpModeratorToken = _cursor.getString(_cursorIndexOfModeratorToken);
        }
        _item.setModeratorToken(_tmpModeratorToken);
        final String _tmpModeratorTokenEmail;
        if (_cursor.isNull(_cursorIndexOfModeratorTokenEmail)) {
          _tmpModeratorTokenEmail = null;
        } else {
          _tmpModeratorTokenEmail = _cursor.getString(_cursorIndexOfModeratorTokenEmail);
        }
        _item.setModeratorTokenEmail(_tmpModeratorTokenEmail);
        final Integer _tmpCollectUsageAsked;
        if (_cursor.isNull(_cursorIndexOfCollectUsageAsked)) {
          _tmpCollectUsageAsked = null;
        } else {
          _tmpCollectUsageAsked = _cursor.getInt(_cursorIndexOfCollectUsageAsked);
        }
        _item.setCollectUsageAsked(_tmpCollectUsageAsked);
        final String _tmpSupportLink;
        if (_cursor.isNull(_cursorIndexOfSupportLink)) {
          _tmpSupportLink = null;
        } else {
          _tmpSupportLink = _cursor.getString(_cursorIndexOfSupportLink);
        }
        _item.setSupportLink(_tmpSupportLink);
        final Integer _tmpAutoGenEmail;
        if (_cursor.isNull(_cursorIndexOfAutoGenEmail)) {
          _tmpAutoGenEmail = null;
        } else {
          _tmpAutoGenEmail = _cursor.getInt(_cursorIndexOfAutoGenEmail);
        }
        _item.setAutoGenEmail(_tmpAutoGenEmail);
        // Each row becomes its own new DbRanger, so entries in the list never share an instance.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws, so neither
      // resource stays open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DbRanger> loadAllWithAuthToken() {
    final String _sql = "SELECT * FROM DbRangers WHERE AuthToken IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgId");
      final int _cursorIndexOfOrgName = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgName");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "Url");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "Version");
      final int _cursorIndexOfMaxApiVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxApiVersion");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "LastSeen");
      final int _cursorIndexOfLastMetricSent = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMetricSent");
      final int _cursorIndexOfAuthTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenEmail");
      final int _cursorIndexOfAuthTokenMachineName = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenMachineName");
      // Given the WHERE clause, this column is never NULL in the results, so the null branch for
      // it below is never taken.
      final int _cursorIndexOfAuthTokenString = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthToken");
      final int _cursorIndexOfEnterpriseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "EnterpriseKey");
      final int _cursorIndexOfPrivacyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "PrivacyMode");
      final int _cursorIndexOfModeratorToken = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorToken");
      final int _cursorIndexOfModeratorTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorTokenEmail");
      final int _cursorIndexOfCollectUsageAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "CollectUsageAsked");
      final int _cursorIndexOfSupportLink = CursorUtil.getColumnIndexOrThrow(_cursor, "SupportLink");
      final int _cursorIndexOfAutoGenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoGenEmail");
      // A query that matches nothing still returns an empty list, not null.
      final List<DbRanger> _result = new ArrayList<DbRanger>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbRanger _item;
        _item = new DbRanger();
        final String _tmpOrgId;
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        _item.setOrgId(_tmpOrgId);
        final String _tmpOrgName;
        if (_cursor.isNull(_cursorIndexOfOrgName)) {
          _tmpOrgName = null;
        } else {
          _tmpOrgName = _cursor.getString(_cursorIndexOfOrgName);
        }
        _item.setOrgName(_tmpOrgName);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _item.setUrl(_tmpUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _item.setVersion(_tmpVersion);
        final Double _tmpMaxApiVersion;
        if (_cursor.isNull(_cursorIndexOfMaxApiVersion)) {
          _tmpMaxApiVersion = null;
        } else {
          _tmpMaxApiVersion = _cursor.getDouble(_cursorIndexOfMaxApiVersion);
        }
        _item.setMaxApiVersion(_tmpMaxApiVersion);
        final Long _tmpLastSeen;
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _tmpLastSeen = null;
        } else {
          _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        }
        _item.setLastSeen(_tmpLastSeen);
        final Long _tmpLastMetricSent;
        if (_cursor.isNull(_cursorIndexOfLastMetricSent)) {
          _tmpLastMetricSent = null;
        } else {
          _tmpLastMetricSent = _cursor.getLong(_cursorIndexOfLastMetricSent);
        }
        _item.setLastMetricSent(_tmpLastMetricSent);
        final String _tmpAuthTokenEmail;
        if (_cursor.isNull(_cursorIndexOfAuthTokenEmail)) {
          _tmpAuthTokenEmail = null;
        } else {
          _tmpAuthTokenEmail = _cursor.getString(_cursorIndexOfAuthTokenEmail);
        }
        _item.setAuthTokenEmail(_tmpAuthTokenEmail);
        final String _tmpAuthTokenMachineName;
        if (_cursor.isNull(_cursorIndexOfAuthTokenMachineName)) {
          _tmpAuthTokenMachineName = null;
        } else {
          _tmpAuthTokenMachineName = _cursor.getString(_cursorIndexOfAuthTokenMachineName);
        }
        _item.setAuthTokenMachineName(_tmpAuthTokenMachineName);
        final String _tmpAuthTokenString;
        // The other columns can still be NULL here; only AuthToken is filtered.
        if (_cursor.isNull(_cursorIndexOfAuthTokenString)) {
          _tmpAuthTokenString = null;
        } else {
          _tmpAuthTokenString = _cursor.getString(_cursorIndexOfAuthTokenString);
        }
        _item.setAuthTokenString(_tmpAuthTokenString);
        final String _tmpEnterpriseKey;
        if (_cursor.isNull(_cursorIndexOfEnterpriseKey)) {
          _tmpEnterpriseKey = null;
        } else {
          _tmpEnterpriseKey = _cursor.getString(_cursorIndexOfEnterpriseKey);
        }
        _item.setEnterpriseKey(_tmpEnterpriseKey);
        final Integer _tmpPrivacyMode;
        if (_cursor.isNull(_cursorIndexOfPrivacyMode)) {
          _tmpPrivacyMode = null;
        } else {
          _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
        }
        _item.setPrivacyMode(_tmpPrivacyMode);
        final String _tmpModeratorToken;
        if (_cursor.isNull(_cursorIndexOfModeratorToken)) {
          _tmpModeratorToken = null;
        } else {
          _tmpModeratorToken = _cursor.getString(_cursorIndexOfModeratorToken);
        }
        _item.setModeratorToken(_tmpModeratorToken);
        final String _tmpModeratorTokenEmail;
        if (_cursor.isNull(_cursorIndexOfModeratorTokenEmail)) {
          _tmpModeratorTokenEmail = null;
        } else {
          _tmpModeratorTokenEmail = _cursor.getString(_cursorIndexOfModeratorTokenEmail);
        }
        _item.setModeratorTokenEmail(_tmpModeratorTokenEmail);
        final Integer _tmpCollectUsageAsked;
        if (_cursor.isNull(_cursorIndexOfCollectUsageAsked)) {
          _tmpCollectUsageAsked = null;
        } else {
          _tmpCollectUsageAsked = _cursor.getInt(_cursorIndexOfCollectUsageAsked);
        }
        _item.setCollectUsageAsked(_tmpCollectUsageAsked);
        final String _tmpSupportLink;
        if (_cursor.isNull(_cursorIndexOfSupportLink)) {
          _tmpSupportLink = null;
        } else {
          _tmpSupportLink = _cursor.getString(_cursorIndexOfSupportLink);
        }
        _item.setSupportLink(_tmpSupportLink);
        final Integer _tmpAutoGenEmail;
        if (_cursor.isNull(_cursorIndexOfAutoGenEmail)) {
          _tmpAutoGenEmail = null;
        } else {
          _tmpAutoGenEmail = _cursor.getInt(_cursorIndexOfAutoGenEmail);
        }
        _item.setAutoGenEmail(_tmpAutoGenEmail);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and pooled query are released on every exit path, as in loadAll.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DbRanger loadRanger(final String orgId) {
    final String _sql = "SELECT * FROM DbRangers WHERE OrgId = ?";
    // Pooled query sized for the single OrgId argument bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (orgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orgId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgId");
      final int _cursorIndexOfOrgName = CursorUtil.getColumnIndexOrThrow(_cursor, "OrgName");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "Url");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "Version");
      final int _cursorIndexOfMaxApiVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxApiVersion");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "LastSeen");
      final int _cursorIndexOfLastMetricSent = CursorUtil.getColumnIndexOrThrow(_cursor, "LastMetricSent");
      final int _cursorIndexOfAuthTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenEmail");
      final int _cursorIndexOfAuthTokenMachineName = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthTokenMachineName");
      final int _cursorIndexOfAuthTokenString = CursorUtil.getColumnIndexOrThrow(_cursor, "AuthToken");
      final int _cursorIndexOfEnterpriseKey = CursorUtil.getColumnIndexOrThrow(_cursor, "EnterpriseKey");
      final int _cursorIndexOfPrivacyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "PrivacyMode");
      final int _cursorIndexOfModeratorToken = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorToken");
      final int _cursorIndexOfModeratorTokenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ModeratorTokenEmail");
      final int _cursorIndexOfCollectUsageAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "CollectUsageAsked");
      final int _cursorIndexOfSupportLink = CursorUtil.getColumnIndexOrThrow(_cursor, "SupportLink");
      final int _cursorIndexOfAutoGenEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "AutoGenEmail");
      final DbRanger _result;
      // Only the first matching row is mapped. If more than one row shared an OrgId, the rest
      // would be ignored.
      if(_cursor.moveToFirst()) {
        // This builds the same field-by-field mapping used in the list readers, with the same NULL
        // handling.
        _result = new DbRanger();
        final String _tmpOrgId;
        if (_cursor.isNull(_cursorIndexOfOrgId)) {
          _tmpOrgId = null;
        } else {
          _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
        }
        _result.setOrgId(_tmpOrgId);
        final String _tmpOrgName;
        if (_cursor.isNull(_cursorIndexOfOrgName)) {
          _tmpOrgName = null;
        } else {
          _tmpOrgName = _cursor.getString(_cursorIndexOfOrgName);
        }
        _result.setOrgName(_tmpOrgName);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        _result.setUrl(_tmpUrl);
        final Integer _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        }
        _result.setVersion(_tmpVersion);
        final Double _tmpMaxApiVersion;
        if (_cursor.isNull(_cursorIndexOfMaxApiVersion)) {
          _tmpMaxApiVersion = null;
        } else {
          _tmpMaxApiVersion = _cursor.getDouble(_cursorIndexOfMaxApiVersion);
        }
        _result.setMaxApiVersion(_tmpMaxApiVersion);
        final Long _tmpLastSeen;
        if (_cursor.isNull(_cursorIndexOfLastSeen)) {
          _tmpLastSeen = null;
        } else {
          _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        }
        _result.setLastSeen(_tmpLastSeen);
        final Long _tmpLastMetricSent;
        if (_cursor.isNull(_cursorIndexOfLastMetricSent)) {
          _tmpLastMetricSent = null;
        } else {
          _tmpLastMetricSent = _cursor.getLong(_cursorIndexOfLastMetricSent);
        }
        _result.setLastMetricSent(_tmpLastMetricSent);
        final String _tmpAuthTokenEmail;
        if (_cursor.isNull(_cursorIndexOfAuthTokenEmail)) {
          _tmpAuthTokenEmail = null;
        } else {
          _tmpAuthTokenEmail = _cursor.getString(_cursorIndexOfAuthTokenEmail);
        }
        _result.setAuthTokenEmail(_tmpAuthTokenEmail);
        final String _tmpAuthTokenMachineName;
        if (_cursor.isNull(_cursorIndexOfAuthTokenMachineName)) {
          _tmpAuthTokenMachineName = null;
        } else {
          _tmpAuthTokenMachineName = _cursor.getString(_cursorIndexOfAuthTokenMachineName);
        }
        _result.setAuthTokenMachineName(_tmpAuthTokenMachineName);
        final String _tmpAuthTokenString;
        if (_cursor.isNull(_cursorIndexOfAuthTokenString)) {
          _tmpAuthTokenString = null;
        } else {
          _tmpAuthTokenString = _cursor.getString(_cursorIndexOfAuthTokenString);
        }
        _result.setAuthTokenString(_tmpAuthTokenString);
        final String _tmpEnterpriseKey;
        if (_cursor.isNull(_cursorIndexOfEnterpriseKey)) {
          _tmpEnterpriseKey = null;
        } else {
          _tmpEnterpriseKey = _cursor.getString(_cursorIndexOfEnterpriseKey);
        }
        _result.setEnterpriseKey(_tmpEnterpriseKey);
        final Integer _tmpPrivacyMode;
        if (_cursor.isNull(_cursorIndexOfPrivacyMode)) {
          _tmpPrivacyMode = null;
        } else {
          _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
        }
        _result.setPrivacyMode(_tmpPrivacyMode);
        final String _tmpModeratorToken;
        if (_cursor.isNull(_cursorIndexOfModeratorToken)) {
          _tmpModeratorToken = null;
        } else {
          _tmpModeratorToken = _cursor.getString(_cursorIndexOfModeratorToken);
        }
        _result.setModeratorToken(_tmpModeratorToken);
        final String _tmpModeratorTokenEmail;
        if (_cursor.isNull(_cursorIndexOfModeratorTokenEmail)) {
          _tmpModeratorTokenEmail = null;
        } else {
          _tmpModeratorTokenEmail = _cursor.getString(_cursorIndexOfModeratorTokenEmail);
        }
        _result.setModeratorTokenEmail(_tmpModeratorTokenEmail);
        final Integer _tmpCollectUsageAsked;
        if (_cursor.isNull(_cursorIndexOfCollectUsageAsked)) {
          _tmpCollectUsageAsked = null;
        } else {
          _tmpCollectUsageAsked = _cursor.getInt(_cursorIndexOfCollectUsageAsked);
        }
        _result.setCollectUsageAsked(_tmpCollectUsageAsked);
        final String _tmpSupportLink;
        if (_cursor.isNull(_cursorIndexOfSupportLink)) {
          _tmpSupportLink = null;
        } else {
          _tmpSupportLink = _cursor.getString(_cursorIndexOfSupportLink);
        }
        _result.setSupportLink(_tmpSupportLink);
        final Integer _tmpAutoGenEmail;
        if (_cursor.isNull(_cursorIndexOfAutoGenEmail)) {
          _tmpAutoGenEmail = null;
        } else {
          _tmpAutoGenEmail = _cursor.getInt(_cursorIndexOfAutoGenEmail);
        }
        _result.setAutoGenEmail(_tmpAutoGenEmail);
      } else {
        // No matching row leaves the result null, so callers must check for null before using it.
        _result = null;
      }
      return _result;
    } finally {
      // This runs both when a row was found and when none was, releasing the cursor and query.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no type converters. Every column is bound and read directly as a String, Integer, Long
  // or Double, so no conversion is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
