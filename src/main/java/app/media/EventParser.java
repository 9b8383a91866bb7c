/*
 * Turns the measurement engine's records into their encoded form and back: mergeFrom reads an
 * encoded upload batch into a builder, toProto encodes one event, describe renders a batch for the
 * verbose log.
 */
package app.media;

import android.os.Bundle;
import com.google.android.gms.internal.measurement.f2_2;
import com.google.android.gms.internal.measurement.h1_2;
import com.google.android.gms.internal.measurement.j1;
import com.google.android.gms.internal.measurement.p2_2;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TreeSet;

public final class EventParser {
    public static f2_2 mergeFrom(f2_2 builder, byte[] data) throws p2_2 {
        builder.b();
        ((h1_2) builder.I).merge(data);
        return builder;
    }

    /** The event's name, times and parameters (sorted by key, values as text), as one bundle. */
    public j1 toProto(EventRecord record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(record.name == null ? "" : record.name);
            out.writeUTF(record.origin == null ? "" : record.origin);
            out.writeLong(record.timestamp);
            out.writeLong(record.previousTimestamp);
            Bundle params = record.params;
            TreeSet<String> keys = new TreeSet<>(params.keySet());
            out.writeInt(keys.size());
            for (String key : keys) {
                out.writeUTF(key);
                out.writeUTF(String.valueOf(params.get(key)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new j1(bytes.toByteArray(), 0L);
    }

    public String describe(h1_2 batch) {
        StringBuilder text = new StringBuilder("batch {\n");
        for (int i = 0; i < batch.q(); i++) {
            j1 bundle = batch.r(i);
            text.append("  bundle { upload_timestamp: ").append(bundle.uploadTimestamp)
                .append(", events_bytes: ").append(bundle.events.length).append(" }\n");
        }
        return text.append("}").toString();
    }
}
