package com.google.android.gms.internal.measurement;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Stand-in for the measurement SDK's bundle of events, under the name the app's code uses: its
 * encoded events and the time it is uploaded (f0 sets it); a() encodes it, i() starts a builder
 * from it.
 */
public final class j1 {
    public byte[] events;
    public long uploadTimestamp;

    public j1(byte[] events, long uploadTimestamp) {
        this.events = events == null ? new byte[0] : events;
        this.uploadTimestamp = uploadTimestamp;
    }

    public void f0(long time) {
        uploadTimestamp = time;
    }

    public i1_2 i() {
        return new i1_2(this);
    }

    public byte[] a() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeLong(uploadTimestamp);
        out.writeInt(events.length);
        out.write(events);
    }

    static j1 read(DataInputStream in) throws IOException {
        long time = in.readLong();
        int length = in.readInt();
        if (length < 0 || length > in.available()) throw new IOException("bad bundle length " + length);
        byte[] events = new byte[length];
        in.readFully(events);
        return new j1(events, time);
    }
}
