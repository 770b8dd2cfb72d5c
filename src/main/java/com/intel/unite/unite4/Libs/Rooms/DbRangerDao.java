/*
 * Room data-access interface for the Ranger table. It reads all rows, only rows with a non-empty
 * auth token, or one row by org id. Inserts, updates and deletes take whole DbRanger objects,
 * while narrower updates touch only last_seen or the token columns.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DbRangerDao {
    @Query("SELECT * FROM Ranger")
    public List<DbRanger> loadAll();

    @Query("SELECT * FROM Ranger WHERE auth_token IS NOT NULL AND auth_token != ''")
    public List<DbRanger> loadAllWithAuthToken();

    /**
     * LIKE with no wildcard acts as an equality test that SQLite makes case-insensitive for ASCII,
     * and any % or _ in org_id matches as a pattern.
     */
    @Query("SELECT * FROM Ranger WHERE org_id LIKE :org_id")
    public DbRanger loadRanger(String org_id);

    @Insert
    public void insert(DbRanger newRanger);

    @Delete
    public void delete(DbRanger ranger);

    @Update
    public void update(DbRanger ranger);

    @Query("UPDATE Ranger SET last_seen=:lastSeenTS WHERE org_id=:orgId")
    public void updateOrgLastSeen(Long lastSeenTS, String orgId);

    @Query("DELETE FROM Ranger WHERE last_seen < :_timestamp")
    public void deleteOlderThen(long _timestamp);

    /**
     * Sets empty strings, not NULL; loadAllWithAuthToken skips such cleared rows.
     */
    @Query("UPDATE Ranger SET auth_token = \'\',auth_token_email = \'\', auth_token_machine_name = \'\' WHERE org_id  LIKE :org_id")
    public void clearAuthToken(String org_id);
}
