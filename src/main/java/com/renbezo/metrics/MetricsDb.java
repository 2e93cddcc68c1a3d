/*
 * Stores app metric events as JSON fragments in a local SQLite table and hands them back for
 * submission. Callers construct a MetricsDb, which opens a writable database through
 * DatabaseHelper. They then call insertMetric to add rows, getUnsubmitted to read all rows, and
 * deleteRows to remove the ids already sent. insertMetric formats each event with formatActionJSON
 * and stores the text in the content column. MetricsTable holds the table's SQL and static
 * operations that take the shared database handle. DatabaseHelper creates or upgrades the schema
 * and records which lifecycle callbacks ran, so a failed open can be reported.
 */
package com.renbezo.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.renbezo.util.DateUtilities;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A helper class for the Metrics database
 */
public class MetricsDb {
    static final String TAG = "MetricsDb";
    /**
     * Rebuilds the metrics table so it keeps only the _id and content columns; rows are copied
     * into a temporary table before the drop, so no data is lost, then copied back under the new
     * definition.
     */
    static final String[] metrics_upgrade_0to1 = {
        "CREATE TEMPORARY TABLE metrics_temp (" +
        "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "    content TEXT NOT NULL)",
        "INSERT INTO metrics_temp SELECT _id,content FROM metrics",
        "DROP TABLE metrics",
        "CREATE TABLE metrics (" +
        "    _id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "    content TEXT NOT NULL)",
        "INSERT INTO metrics SELECT _id,content FROM metrics_temp",
        "DROP TABLE metrics_temp"
    };

    static class MetricsTable {
        public static final String TABLE_NAME = "metrics";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CONTENT = "content";

        /**
         * Column positions in cursors from getUnsubmitted; they match the order of
         * Q_UNSUBMITTED_COLUMNS, so reordering that array requires changing these indexes.
         */
        public static final int IDX_ID = 0;
        public static final int IDX_CONTENT = 1;

        /// Create table statement (v1)
        static final String TABLE_CREATE_V1 =
                "create table " + TABLE_NAME +
                "(" +
                COLUMN_ID + " integer primary key autoincrement not null, " +
                COLUMN_CONTENT + " text not null" +
                ")" +
                ";";

        /// Query for unsubmitted metrics
        static final String[] Q_UNSUBMITTED_COLUMNS = new String[] {COLUMN_ID, COLUMN_CONTENT};

        /**
         * Returns every row, with no selection or ordering, or null when the database is null,
         * closed, or the query throws; a non-null cursor must be closed by the caller.
         */
        public static Cursor getUnsubmitted(SQLiteDatabase db) {
            Cursor data = null;

            if (db != null && db.isOpen()) {
                try {
                    data = db.query(TABLE_NAME, Q_UNSUBMITTED_COLUMNS, null, null, null, null, null);
                } catch (Exception ex) {
                    Crashlytics.logException(new Exception(MetricsDb.TAG + ":: " + ex,ex));
                    ex.printStackTrace();
                }
            }

            return data;
        }

        /**
         * Returns the new row id, or -1 when db or screen is null, when formatting yields null or
         * an empty string, or when the insert fails or throws.
         */
        public static long insert(SQLiteDatabase db, String screen, String subscreen, String action, String subaction, Date time, Object... vals) {
            long row = -1L;

            if (db != null && screen != null) {
                // Format the JSON action
                String actionStr = formatActionJSON(screen, subscreen, action, subaction, time, vals);

                // Drop if there was an error or no content
                if (actionStr == null || actionStr.length() < 1) {
                    return row;
                }

                ContentValues metric = new ContentValues();
                metric.put(MetricsTable.COLUMN_CONTENT, actionStr);
                row = -1L;
                try {
                    row = db.insert(MetricsTable.TABLE_NAME, MetricsTable.COLUMN_ID, metric);
                    if (row == -1L) {
                        Log.e(TAG, "Error inserting into " + MetricsTable.TABLE_NAME);
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(new Exception(MetricsDb.TAG + ":: " + ex,ex));
                    ex.printStackTrace();
                }
            }

            return row;
        }

        /**
         * ids is placed verbatim inside IN (...), so it must be a comma-separated list such as
         * "3,7,9". Returns the number of rows deleted, or -1 when the database is null or closed,
         * ids is null or empty, or the delete throws.
         */
        public static int deleteRows(SQLiteDatabase db, String ids) {
            int rowsRemoved = -1;

            if (db != null && db.isOpen() && ids != null && ids.length() >= 1) {
                try {
                    rowsRemoved = db.delete(MetricsTable.TABLE_NAME, MetricsTable.COLUMN_ID + " IN (" + ids + ")", null);
                } catch (Exception ex) {
                    Crashlytics.logException(new Exception(MetricsDb.TAG + ":: " + ex,ex));
                    ex.printStackTrace();
                }
            }

            return rowsRemoved;
        }

        public static void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(TABLE_CREATE_V1);
            } catch (SQLiteException ex) {
                Crashlytics.logException(new Exception(MetricsDb.TAG + ":: " + ex,ex));
                ex.printStackTrace();
            }
        }

        /**
         * Only the 0-to-1 step has a script; any other version pair leaves the schema untouched.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            String[] sql = null;

            if (oldVer == 0 && newVer == 1) {
                sql = metrics_upgrade_0to1;
            }

            if (sql != null) {
                try {
                    // All statements run in one transaction: if any throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls everything
                    // back, so the table is not left half-migrated.
                    db.beginTransaction();
                    for (String statement : sql) {
                        db.execSQL(statement);
                    }
                    db.setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    Crashlytics.logException(new Exception(MetricsDb.TAG + ":: " + ex,ex));
                    ex.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        static final String TAG = "DbHelp";
        /**
         * Bit flags ORed into apiCalls, one per lifecycle callback; for example, create followed
         * by open gives 1|4 = 5.
         */
        static final int _CREATE = 1<<0, _UPGRADE = 1<<1, _OPEN = 1<<2, _CLOSE=1<<3;

        static final String DATABASE_NAME = "fsmetrics.db";
        static final int DATABASE_VERSION = 1;

        /**
         * Bitmask of callbacks received, read by the MetricsDb constructor when opening the
         * database fails.
         */
        int apiCalls = 0; // Record API calls to get a sense of what's going on

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            try {
                MetricsTable.onCreate(db);
            } catch (SQLException ex) {
                Crashlytics.logException(new Exception(TAG + ":: " + ex,ex));
                ex.printStackTrace();
            }
            // The flag is set whether or not table creation succeeded, since failures are caught
            // before this line.
            apiCalls |= _CREATE;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            MetricsTable.onUpgrade(db, oldVersion, newVersion);
            apiCalls |= _UPGRADE;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            apiCalls |= _OPEN;
        }

        @Override
        public synchronized void close() {
            super.close();
            apiCalls |= _CLOSE;
        }

        /**
         * Report which calls were received by DatabaseHelper
         * @return comma separated String list of call names (create, upgrade, open, close)
         */
        String apiCalls() {
            // Each name gets a leading ", " only if an earlier flag is set, so 5 (create, open)
            // yields "create, open" and 10 (upgrade, close) yields "upgrade, close" with no stray
            // separator.
            StringBuilder sb = new StringBuilder();
            if ((apiCalls & _CREATE) > 0) {
                sb.append("create");
            }
            if ((apiCalls & _UPGRADE) > 0) {
                sb.append((apiCalls & _CREATE) > 0 ? ", " : "").append("upgrade");
            }
            if ((apiCalls & _OPEN) > 0) {
                sb.append((apiCalls & (_CREATE + _UPGRADE)) > 0 ? ", " : "").append("open");
            }
            if ((apiCalls & _CLOSE) > 0) {
                sb.append((apiCalls & (_CREATE + _UPGRADE + _OPEN)) > 0 ? ", " : "").append("close");
            }
            return sb.toString();
        }
    }	

    /**
     * helper owns the connection; db is the writable handle passed to every MetricsTable call and
     * stays null if opening failed, in which case inserts and deletes return -1 and getUnsubmitted
     * returns null.
     */
    private DatabaseHelper helper = null;
    private SQLiteDatabase db = null;

    public MetricsDb(Context context) {
        helper = new DatabaseHelper(context);

        try {
            // getWritableDatabase triggers onCreate, onUpgrade and onOpen as needed, so
            // helper.apiCalls afterwards shows how far opening got before any exception.
            db = helper.getWritableDatabase();
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            // A value of 0 means no callback ran before the failure.
            if (helper == null || helper.apiCalls <= 0) {
                sb.append("[helper had NO entrypoints called!]\n");
            } else {
                sb.append("[helper entrypoints called: ").append(helper.apiCalls()).append("]\n");
            }
            sb.append(TAG).append(":: ").append(ex);
            Crashlytics.logException(new Exception(sb.toString(), ex));
            ex.printStackTrace();
        }
    }

    /**
     * Closing the helper also closes the database it opened; db is closed directly only when no
     * helper remains. The reference is nulled even if close throws.
     */
    public void close() {
        if (helper != null) {
            try {
                helper.close();
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                helper = null;
            }
        } else if (db != null) {
            try {
                db.close();
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            } finally {
                db = null;
            }
        }
    }

    @Override
    protected void finalize() {
        // Releases the connection if the owner never called close.
        close();
    }


    public void insertMetric(String screen, String subscreen, String action, String subaction, Date time, Object... vals) {
        // The row id returned by insert, including -1 on failure, is discarded.
        MetricsTable.insert(db, screen, subscreen, action, subaction, time, vals);
    }

    public Cursor getUnsubmitted() {
        return MetricsTable.getUnsubmitted(db);
    }

    public int deleteRows(String ids) {
        return MetricsTable.deleteRows(db, ids);
    }


    /**
     * Builds a JSON object with screen, optional subscreen, action and subaction, a time from
     * DateUtilities.format8601 defaulting to now, then key/value pairs from extras. It returns the
     * object text without its outer braces, such as "screen":"home","action":"tap","time":..., or
     * null if serialization throws.
     */
    public static String formatActionJSON(String screen, String subscreen, String action, String subaction, Date time, Object... extras) {
        String actionString = null;
        try {
            JSONStringer serializer = new JSONStringer();
            serializer.object();

            serializer.key("screen").value(screen);
            if (subscreen != null) {
                serializer.key("subscreen").value(subscreen);
            }
            if (action != null) {
                serializer.key("action").value(action);
            }
            if (subaction != null) {
                serializer.key("subaction").value(subaction);
            }
            serializer.key("time").value(DateUtilities.format8601(time != null ? time : new Date()));

            if (extras != null && extras.length > 0) {
                // Rounds the length down to even so pairs stay aligned: 5 extras give (5>>1)<<1 =
                // 4, so the unpaired last element is ignored.
                int len = ((extras.length) >> 1) << 1;
                if (len != extras.length) {
                    Log.w(TAG, "Extras has odd length!");
                }

                for (int i = 0; i < len; i+=2) {
                    // A null key skips its whole pair, value included.
                    if (extras[i] == null) { continue; }
                    Object value = extras[i+1];
                    // Non-finite doubles and floats are stored as 0.0, since JSONStringer rejects
                    // non-finite numbers with a JSONException.
                    if ((value instanceof Double || value instanceof Float)
                            && (Double.isNaN(((Number)value).doubleValue()) || Double.isInfinite(((Number)value).doubleValue()))) {
                        value = 0.0d;
                    }
                    serializer.key(extras[i].toString()).value(value);
                }
            }

            serializer.endObject();
            String serialized = serializer.toString();
            // Dropping the first and last characters removes the object's braces; a result of one
            // character or fewer leaves actionString null.
            if (serialized != null && serialized.length() > 1) {
                actionString = serialized.substring(1, serialized.length() - 1);
            }
        } catch (JSONException ex) {
            Log.d(TAG, String.format("formatAction('%s','%s','%s','%s','%s',...) extras: " + extras, screen, subscreen, action, subaction, time != null ? time.toString() : "-"));
            ex.printStackTrace();
        }
        return actionString;
    }

}
