/*
 * Opens the SQLite file app_history.db at schema version 1 through one process-wide helper, and
 * creates the two tables that HistoryRepository fills and queries: T_APP holds a snapshot of
 * installed apps with one row per package, and T_HISTORY holds change records with old and new app
 * details. The static helpers let callers close cursors and end transactions in finally blocks
 * without a second exception escaping.
 */
package app.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.flags.AppUtils;

public class HistoryDatabase extends SQLiteOpenHelper {
    private static HistoryDatabase instance;
    private HistoryDatabase(Context context) {
        super(context,"app_history.db",null,1);
    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers; later calls return the same
     * instance whatever context they pass.
     */
    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context);
        }
        return instance;
    }

    public static void logException(Context context,Exception ex) {
        AppUtils.logAndShowError(context,ex);
    }

    /**
     * Null is ignored and a failing close is only printed, so a finally block calling this cannot
     * replace the method's return value.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * endTransaction commits if setTransactionSuccessful was called since the begin, otherwise it
     * rolls back; a null db, left when opening the database failed, is skipped.
     */
    public static void endTransactionSafely(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on each open before onCreate, so every connection uses the rollback
        // journal instead of write-ahead logging.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();

        // T_APP
        builder.setLength(0);
        builder.append("CREATE TABLE T_APP(");
        // queryHistory reads T_APP with SELECT * by column position, so this column order
        // (package_name at 0 through deleted at 9) must stay as written.
        builder.append("package_name TEXT    PRIMARY KEY NOT NULL,");
        builder.append("app_icon     BLOB    DEFAULT NULL,");
        builder.append("app_name     TEXT    DEFAULT NULL,");
        builder.append("version_code INTEGER DEFAULT 0,");
        builder.append("version_name TEXT    DEFAULT NULL,");
        builder.append("permissions  TEXT    DEFAULT NULL,");
        builder.append("launch_flg   INTEGER DEFAULT 0,");
        builder.append("system_flg   INTEGER DEFAULT 0,");
        builder.append("enabled      INTEGER DEFAULT 0,");
        builder.append("deleted      INTEGER DEFAULT 0)");
        db.execSQL(builder.toString());

        // T_HISTORY
        builder.setLength(0);
        builder.append("CREATE TABLE T_HISTORY(");
        builder.append("recno            INTEGER   PRIMARY KEY AUTOINCREMENT NOT NULL,");
        builder.append("package_name     TEXT      DEFAULT NULL,");
        builder.append("history_type     INTEGER   DEFAULT 0,");
        // CURRENT_TIMESTAMP fills this in UTC as YYYY-MM-DD HH:MM:SS; queryHistory converts it
        // with datetime(..., 'localtime') before showing it.
        builder.append("history_time     TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,");
        builder.append("old_app_icon     BLOB      DEFAULT NULL,");
        builder.append("old_app_name     TEXT      DEFAULT NULL,");
        builder.append("old_version_code INTEGER   DEFAULT 0,");
        builder.append("old_version_name TEXT      DEFAULT NULL,");
        builder.append("old_permissions  TEXT      DEFAULT NULL,");
        builder.append("new_app_icon     BLOB      DEFAULT NULL,");
        builder.append("new_app_name     TEXT      DEFAULT NULL,");
        builder.append("new_version_code INTEGER   DEFAULT 0,");
        builder.append("new_version_name TEXT      DEFAULT NULL,");
        builder.append("new_permissions  TEXT      DEFAULT NULL,");
        builder.append("launch_flg       INTEGER   DEFAULT 0,");
        builder.append("system_flg       INTEGER   DEFAULT 0,");
        builder.append("enabled          INTEGER   DEFAULT 0,");
        builder.append("recent_change    TEXT      DEFAULT NULL)");
        db.execSQL(builder.toString());

        // INDEX
        db.execSQL("CREATE INDEX HISTORY_IDX1 ON T_HISTORY(package_name)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
    }
}
