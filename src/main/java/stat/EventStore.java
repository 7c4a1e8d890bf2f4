/*
 * Stores statistics events as rows of an SQLite database owned by the app: type, time and the
 * values as JSON text. write adds a row, readLast rebuilds the newest row into a StatEvent, and
 * clear removes every row. The database opens lazily on first use; close releases it.
 */
package stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvonor.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps statistics events in a database of the app, so the last one written survives the process
 * and can be reported on the next start.
 */
public class EventStore {
    private static final String TABLE = "events";

    private final SQLiteOpenHelper helper;

    public EventStore(Context context) {
        // Schema version 1; onCreate builds the table the first time the database is opened.
        helper = new SQLiteOpenHelper(context, "stat_events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The AUTOINCREMENT _id records insertion order, which readLast uses to find the
                // newest row.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, timestamp INTEGER, detail TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void write(StatEvent event) {
        ContentValues values = new ContentValues();
        values.put("type", event.getType());
        values.put("timestamp", event.getTimestamp());
        values.put("detail", event.getDetail());
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The event written last, or null when none is stored.
     */
    public StatEvent readLast() {
        // Sorting by _id descending with a limit of "1" returns only the row written last.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"type", "timestamp", "detail"},
                null, null, null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StatEvent event = new StatEvent(cursor.getString(0), cursor.getLong(1));
            JSONObject detail = new JSONObject(cursor.getString(2));
            Iterator<String> keys = detail.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is read back with getString, so each one comes back as text.
                event.put(key, detail.getString(key));
            }
            return event;
        } catch (JSONException e) {
            Debug.w(e);
            return null;
        } finally {
            // Runs on every path, including the early null return, so the cursor is always closed.
            cursor.close();
        }
    }

    public void clear() {
        // A null where clause deletes all rows; AUTOINCREMENT still does not reuse the old ids.
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    public void close() {
        // A later write or readLast reopens the database through the helper.
        helper.close();
    }
}
