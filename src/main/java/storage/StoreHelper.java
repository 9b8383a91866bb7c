package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The older app's stored title lists: kinds 0 to 4 the watch list's five lists (Tab_Layout's tabs,
 * in order), kind 5 the favorites, kind 6 the watch history. Each entry
 * holds name2 (the title), location2 (its image), designation2 (its page, one entry per page) and
 * zid2 (its type and site), listed in the order they were stored.
 */
public class StoreHelper extends SQLiteOpenHelper {
    public static final int FAVORITES = 5;
    public static final int HISTORY = 6;
    public static final String[] COLUMNS = {"name2", "location2", "designation2", "zid2"};

    public final String table;

    public StoreHelper(Context context, int kind) {
        super(context, "store_" + kind + ".db", null, 1);
        table = kind == FAVORITES ? "favorite" : kind == HISTORY ? "history" : "list";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name2 TEXT, location2 TEXT, designation2 TEXT UNIQUE, zid2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a title; a title already stored (same page) moves to the end with the new values. */
    public void add(String name, String location, String designation, String zid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(table, "designation2 = ?", new String[]{designation});
        ContentValues values = new ContentValues();
        values.put("name2", name);
        values.put("location2", location);
        values.put("designation2", designation);
        values.put("zid2", zid);
        db.insert(table, null, values);
    }

    public void remove(String designation) {
        getWritableDatabase().delete(table, "designation2 = ?", new String[]{designation});
    }

    /** The stored entries, oldest first, each a map of the four columns. */
    public ArrayList<HashMap<String, String>> getEntries() {
        ArrayList<HashMap<String, String>> entries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, COLUMNS, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                HashMap<String, String> entry = new HashMap<>();
                for (int i = 0; i < COLUMNS.length; i++) {
                    entry.put(COLUMNS[i], cursor.getString(i));
                }
                entries.add(entry);
            }
        }
        return entries;
    }
}
