package pro.galnerix.app.beta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * The app's private local store: one SQLite table of JSON documents, each under a scope key such
 * as "user:42:garden:7". Every activity opens its own instance; all reach the same database file.
 */
public final class NativeStore {
    private static final String DATABASE = "galnerix-native.db";
    private final Helper helper;

    public NativeStore(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE documents (key TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * An empty object when nothing is stored under the key or the stored text does not parse, so
     * callers can read it without a null check.
     */
    public JSONObject load(String key) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT json FROM documents WHERE key = ?", new String[]{key})) {
            if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    /** Replaces what was stored under the key. True only when the row was written. */
    public boolean save(String key, JSONObject value) {
        try {
            ContentValues row = new ContentValues();
            row.put("key", key);
            row.put("json", value.toString());
            return helper.getWritableDatabase().insertWithOnConflict("documents", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception failure) {
            return false;
        }
    }

    public void close() {
        helper.close();
    }
}
