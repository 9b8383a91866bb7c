/*
 * Pages through the raw_events rows of one app id in rowid order, at most 1000 per call,
 * remembering the highest rowid seen so each nextBatch continues after the previous one. The
 * secondary constructor starts just after the newest row older than a given timestamp; otherwise
 * reading starts from the first row.
 */
package app.download

import android.database.Cursor
import android.database.sqlite.SQLiteException
import com.google.android.gms.internal.measurement.a1_2
import com.google.android.gms.internal.measurement.b1_2
import com.google.android.gms.internal.measurement.f2_2
import java.io.IOException
import java.util.Objects

class RawEventBatch(val store: O4.m_2, val appId: String) {
    /**
     * -1 means no row seen yet, so the first query takes rowid > -1, which is every row.
     */
    var lastRowId = -1L

    init {
        Objects.requireNonNull(store)
        l4.y_2.e(appId)
    }

    constructor(store: O4.m_2, appId: String, beforeTimestamp: Long) : this(store, appId) {
        lastRowId = store.X(
            "select rowid from raw_events where app_id = ? and timestamp < ? order by rowid desc limit 1",
            arrayOf(appId, beforeTimestamp.toString()), -1L
        )
    }

    // Reads up to 1000 raw events after the last seen row id and advances it
    fun nextBatch(): List<O4.k> {
        val events = ArrayList<O4.k>()
        var batch: List<O4.k> = events
        val args = arrayOfNulls<String>(2)
        val lastRow = lastRowId.toString()
        args[0] = appId
        args[1] = lastRow
        var cursor: Cursor? = null
        try {
            val rows: Cursor = store.q1()
                .query(
                    "raw_events",
                    arrayOf("rowid", "name", "timestamp", "metadata_fingerprint", "data", "realtime"),
                    "app_id = ? and rowid > ?", args, null, null, "rowid", "1000"
                )
            cursor = rows
            if (rows.moveToFirst()) {
                do {
                    val rowId = rows.getLong(0)
                    val fingerprint = rows.getLong(3)
                    // Only a stored 1 counts as realtime.
                    val realtime = rows.getLong(5) == 1L
                    val data = rows.getBlob(4)
                    // Rows arrive ordered by rowid, so this normally advances on every row.
                    if (rowId > lastRowId) {
                        lastRowId = rowId
                    }
                    val builder: f2_2 = try {
                        O4.Z_2.m1(b1_2.z(), data) as a1_2
                    } catch (e: IOException) {
                        val log = (store.H as O4.p0_2).M
                        O4.p0_2.l(log)
                        log.M.h(O4.V_2.D(appId), e, "Data loss. Failed to merge raw event. appId")
                        // The undecodable row is skipped, but lastRowId has already moved past it,
                        // so it will not come back in a later batch.
                        continue
                    }
                    val name = rows.getString(1) ?: ""
                    builder.b()
                    (builder.I as b1_2).F(name)
                    val timestamp = rows.getLong(2)
                    builder.b()
                    (builder.I as b1_2).G(timestamp)
                    events.add(O4.k(rowId, fingerprint, realtime, builder.e() as b1_2))
                } while (rows.moveToNext())
            } else {
                // No rows gives an empty list.
                batch = emptyList()
            }
        } catch (e: SQLiteException) {
            val log = (store.H as O4.p0_2).M
            O4.p0_2.l(log)
            log.M.h(O4.V_2.D(appId), e, "Data loss. Error querying raw events batch. appId")
        } finally {
            cursor?.close()
        }
        return batch
    }
}
