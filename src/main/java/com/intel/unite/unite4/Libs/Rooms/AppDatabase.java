/*
 * Declares the Room database at version 8 over four entity tables, and exposes one DAO per table
 * through abstract getters that Room implements. Each static Migration moves the schema up by
 * exactly one version, starting from 2. The code that builds the database has to register them so
 * that an older file can be upgraded step by step to 8. Migrations 2 to 8 add columns to DbRangers
 * and create the two telemetry tables with their foreign keys and indexes, while the last two only
 * delete rows whose parent is gone.
 */
package com.intel.unite.unite4.Libs.Rooms;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.intel.unite.Libs.Config.UserConfig;

/**
 * The app's database. Version 2 held DbLogging and a DbRangers table without the columns the
 * migrations below add.
 */
@Database(entities = {DbLogging.class, DbRanger.class, DbTelemetryLogging.class, DbTelemetryLoggingEvent.class},
        version = 8, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private UserConfig userConfig;

    public abstract DbLoggingDao dbLoggingDao();

    public abstract DbRangerDao dbRangerDao();

    public abstract DbTelemetryLoggingDao dbTelemetryLoggingDao();

    public abstract DbTelemetryLoggingEventDao dbTelemetryLoggingEventDao();

    public void setUserConfig(UserConfig inUserConfig) {
        userConfig = inUserConfig;
    }

    // Adds two nullable TEXT columns with no backfill, so rows saved at version 2 read them as
    // NULL.
    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `ModeratorToken` TEXT");
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `ModeratorTokenEmail` TEXT");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `LastMetricSent` INTEGER");
            // Each telemetry row points at a DbRangers row by OrgId, and ON DELETE CASCADE removes
            // the telemetry when its ranger row is deleted while foreign keys are on.
            database.execSQL("CREATE TABLE IF NOT EXISTS `DbTelemetryLogging` (`Uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `RangerOrgId` TEXT, `Api` TEXT, `SessionId` TEXT, `Source` TEXT, `EventId` INTEGER, `StartTimeStamp` INTEGER, `EndTimeStamp` INTEGER, `Metadata` TEXT, FOREIGN KEY(`RangerOrgId`) REFERENCES `DbRangers`(`OrgId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // Indexes the foreign-key column so that cascades and lookups by ranger do not need a
            // full table scan.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLogging_RangerOrgId` ON `DbTelemetryLogging` (`RangerOrgId`)");
        }
    };

    // DbTelemetryLoggingEvents references DbTelemetryLogging, so this step depends on
    // MIGRATION_3_4 having created that table; deleting a telemetry row cascades to its events.
    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `DbTelemetryLoggingEvents` (`Uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `TelemetryId` INTEGER, `Type` INTEGER, `Modifier` TEXT, `Timestamp` INTEGER, FOREIGN KEY(`TelemetryId`) REFERENCES `DbTelemetryLogging`(`Uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLoggingEvents_TelemetryId` ON `DbTelemetryLoggingEvents` (`TelemetryId`)");
            // Lets SQLite filter or sort events by Timestamp without scanning the whole table.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_DbTelemetryLoggingEvents_Timestamp` ON `DbTelemetryLoggingEvents` (`Timestamp`)");
        }
    };

    // Existing rows get 0, as a new DbRanger does, because DbRanger unboxes this flag.
    public static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `CollectUsageAsked` INTEGER");
            database.execSQL("UPDATE `DbRangers` SET `CollectUsageAsked` = 0");
        }
    };

    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SupportLink gets no backfill, so existing rows read NULL.
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `SupportLink` TEXT");
        }
    };

    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `DbRangers` ADD COLUMN `AutoGenEmail` INTEGER");
            // As in MIGRATION_5_6, the backfill leaves no existing row NULL in the new flag
            // column.
            database.execSQL("UPDATE `DbRangers` SET `AutoGenEmail` = 0");
        }
    };

    // Room only runs migrations up to the opened version (8), so the two below wait for a version
    // raise. They keep the schema as it is and remove rows whose parent is gone, which happens
    // when a parent was deleted while foreign keys were off.
    public static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // A row whose RangerOrgId is NULL is kept while DbRangers has any rows, because NULL
            // NOT IN a non-empty list is NULL rather than true.
            database.execSQL("DELETE FROM `DbTelemetryLogging` WHERE `RangerOrgId` NOT IN (SELECT `OrgId` FROM `DbRangers`)");
        }
    };

    public static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // This step runs after MIGRATION_8_9, so events whose telemetry row was removed there
            // are orphans by now and are deleted here.
            database.execSQL("DELETE FROM `DbTelemetryLoggingEvents` WHERE `TelemetryId` NOT IN (SELECT `Uid` FROM `DbTelemetryLogging`)");
        }
    };
}
