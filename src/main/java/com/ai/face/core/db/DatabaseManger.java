/*
 * FaceDatabase's implementation, in the form Room generates it: it creates the match_many_log
 * table (the face library's schema), its invalidation tracker and the DAO.
 */
package com.ai.face.core.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.facesearch.FaceDao;
import app.facesearch.FaceDatabase;
import app.facesearch.MatchManyLogDao;

public final class DatabaseManger extends FaceDatabase {
    /**
     * Built lazily by matchManyLogDao under double-checked locking; volatile so other threads see
     * the finished object.
     */
    private volatile MatchManyLogDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 agrees with the @Database version, which RoomOpenHelper compares to choose
        // create, upgrade or downgrade.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS makes a rerun harmless; the columns must agree with the statements
                // and adapters, e.g. faceID as the TEXT key they bind.
                db.execSQL("CREATE TABLE IF NOT EXISTS `match_many_log` (`faceID` TEXT NOT NULL, `tag` TEXT, `group` TEXT, `embedding` BLOB, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`faceID`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used when Room recreates the schema destructively.
                db.execSQL("DROP TABLE IF EXISTS `match_many_log`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the opened database and starts change tracking on it; without this the
                // invalidation tracker is never set up.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Always valid, so an existing table that differs from the CREATE statement is
                // opened as it is.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        // The same identity hash is given as current and legacy hash; Room stores it and compares
        // it on later opens.
        return configuration.sqliteOpenHelperFactory.create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                        .name(configuration.name)
                        .callback(new RoomOpenHelper(configuration, delegate, "match_many_log_v1", "match_many_log_v1"))
                        .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // match_many_log is the only table that is tracked for changes.
        return new InvalidationTracker(this, "match_many_log");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows through the DAO, so the table itself stays.
        matchManyLogDao().clearAll();
    }

    @Override
    public FaceDao matchManyLogDao() {
        if (dao == null) {
            synchronized (this) {
                if (dao == null) dao = new MatchManyLogDao(this);
            }
        }
        return dao;
    }
}
