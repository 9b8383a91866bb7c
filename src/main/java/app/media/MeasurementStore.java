/*
 * The measurement engine's database: raw events, each app's default event parameters and the
 * queue of upload batches. Used from the worker thread only.
 */
package app.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import com.google.android.gms.internal.measurement.h1_2;
import com.google.android.gms.internal.measurement.p2_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MeasurementStore {
    public final Object owner;
    public final MeasurementEngine engine;
    /**
     * Nothing is opened here; each getDatabase call asks the helper, which opens the file on first
     * use and creates the tables when the file is new.
     */
    private final SQLiteOpenHelper helper;

    public MeasurementStore(MeasurementHost host, MeasurementEngine engine) {
        this.owner = host;
        this.engine = engine;
        this.helper = new SQLiteOpenHelper(host.context, "measurement.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table raw_events (app_id text, name text, timestamp integer, origin text, data blob, default_params blob)");
                db.execSQL("create table default_event_params (app_id text primary key, parameters blob)");
                // retry_count and last_upload_timestamp default to 0, so a freshly queued row
                // reads as never tried.
                db.execSQL("create table upload_queue (app_id text, url text, payload blob, headers text, upload_type integer, creation_timestamp integer, retry_count integer default 0, last_upload_timestamp integer default 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void assertWorkerThread() {
        engine.getScheduler().assertWorkerThread();
    }

    /** Opens the database, so a store that cannot be opened fails here. */
    public void assertInitialized() {
        getDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Reads the first column of the first row, or defaultValue when the query returns no rows; for
     * example, a count query over an empty table still returns 0, since count yields one row.
     */
    public long queryLong(String sql, String[] args, long defaultValue) {
        try (Cursor cursor = getDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        }
    }

    void insertRawEvent(String appId, EventRecord event, byte[] data) {
        ContentValues row = new ContentValues();
        row.put("app_id", appId);
        row.put("name", event.name);
        row.put("timestamp", event.timestamp);
        row.put("origin", event.origin);
        row.put("data", data);
        getDatabase().insert("raw_events", null, row);
    }

    /** Attaches the app's default parameters to its raw events from since on. */
    public void applyDefaultParams(String appId, long since, Object filter, Bundle params) {
        // A holder event named "dep" with zero times carries the parameters into toProto, which
        // encodes them sorted by key with values as text; a null params becomes an empty bundle in
        // EventRecord.
        EventRecord holder = new EventRecord((MeasurementHost) owner, "", appId, "dep", 0L, 0L, params);
        ContentValues row = new ContentValues();
        row.put("default_params", engine.parser.toProto(holder).a());
        // Every raw event of the app whose timestamp is at or after since gets the same encoded
        // blob, replacing any earlier default_params.
        getDatabase().update("raw_events", row, "app_id=? and timestamp>=?", new String[]{appId, String.valueOf(since)});
    }

    /**
     * Queued batches of the app, oldest first, at most limit; only the upload types the query
     * names (all when it names none). A row whose payload cannot be read is skipped.
     */
    public List<QueuedBatch> queryUploadBatches(String appId, UploadBatchQuery query, int limit) {
        List<QueuedBatch> batches = new ArrayList<>();
        try (Cursor c = getDatabase().rawQuery(
                "select rowid, url, payload, headers, upload_type, creation_timestamp, retry_count, last_upload_timestamp"
                        + " from upload_queue where app_id=? order by rowid",
                new String[]{appId})) {
            // A negative limit means no limit, and a limit of 0 returns an empty list; rows that
            // are skipped do not count toward the limit. With limit 2, a query for type 1 and rows
            // of types 1, 2, 1, the result is the first and third rows.
            while ((limit < 0 || batches.size() < limit) && c.moveToNext()) {
                int type = c.getInt(4);
                // A null query or an empty type list keeps every row.
                if (query != null && !query.uploadTypes.isEmpty() && !query.uploadTypes.contains(type)) continue;
                h1_2 payload = new h1_2();
                try {
                    payload.merge(c.getBlob(2));
                } catch (p2_2 e) {
                    // An unreadable payload drops only that row; the loop goes on to the next one.
                    continue;
                }
                // The column indexes follow the select list: 0 rowid, 1 url, 2 payload, 3 headers,
                // 4 upload_type, 5 creation_timestamp, 6 retry_count, 7 last_upload_timestamp.
                batches.add(new QueuedBatch(c.getLong(0), c.getString(1), payload, parseHeaders(c.getString(3)),
                        QueuedBatch.UploadType.of(type), c.getLong(5), c.getInt(6), c.getLong(7)));
            }
        }
        return batches;
    }

    /** Headers are stored one "name: value" per line. */
    private static Map<String, String> parseHeaders(String text) {
        Map<String, String> headers = new HashMap<>();
        if (text == null) return headers;
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            // Only the first colon splits, so "Authorization: a:b" keeps "a:b" as the value. A
            // line with no colon, or one that starts with a colon, is ignored, and a repeated name
            // keeps its last value.
            if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return headers;
    }
}
