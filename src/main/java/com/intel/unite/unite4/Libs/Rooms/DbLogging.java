/*
 * Row type for the DbLogging table. The uid key is filled in by the database on insert, and the
 * timestamp is set to the creation time. The three-argument constructor stores severity as the
 * enum ordinal, removes double quotes from the source, removes quotes and percent signs from the
 * message, and keeps at most 200 message characters. Setters store values exactly as given.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.intel.unite.unite4.Libs.Definitions.LoggingSeverity;

@Entity(indices = {@Index("Severity"), @Index("Timestamp"), @Index("Source")})
public class DbLogging {
    // Left null so the insert lets SQLite assign the next autoincrement value.
    @PrimaryKey(autoGenerate = true)
    private Integer uid = null;

    @ColumnInfo(name = "Severity")
    private Integer severity = 0;

    @ColumnInfo(name = "Timestamp")
    private Long timestamp = System.currentTimeMillis();

    @ColumnInfo(name = "Source")
    private String source = "";

    @ColumnInfo(name = "Message")
    private String message = "";


    public DbLogging() {

    }

    // A null severity, source or message throws NullPointerException. Since the ordinal is stored,
    // reordering LoggingSeverity constants changes what existing rows mean. Example: message say
    // "hi" 50% becomes say hi 50, and a 250-character message keeps its first 200 characters.
    public DbLogging(LoggingSeverity inSeverity, String inSource, String inMessage) {
        severity = inSeverity.ordinal();
        source = inSource.replace("\"", "");

        //strip quotes and percent signs
        String formatedMessage = inMessage.replace("\"", "").replace("%", "");

        //keep at most 200 characters
        if (formatedMessage.length() > 200) formatedMessage = formatedMessage.substring(0, 200);
        message = formatedMessage;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer inUid) {
        uid = inUid;
    }

    public Integer getSeverity() {
        return severity;
    }

    public void setSeverity(Integer inSeverity) {
        this.severity = inSeverity;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String inSource) {
        this.source = inSource;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String inMessage) {
        this.message = inMessage;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long inTimestamp) {
        this.timestamp = inTimestamp;
    }
}
