package com.google.android.gms.internal.measurement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the measurement SDK's upload batch message, under the name the app's code uses: a
 * list of event bundles (q its size, r one bundle, y replaces one), a() encodes it and w() starts
 * an empty builder.
 */
public final class h1_2 {
    final List<j1> bundles = new ArrayList<>();

    public int q() {
        return bundles.size();
    }

    public j1 r(int index) {
        return bundles.get(index);
    }

    public void y(int index, j1 bundle) {
        bundles.set(index, bundle);
    }

    public void add(j1 bundle) {
        bundles.add(bundle);
    }

    public byte[] a() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(bundles.size());
            for (j1 bundle : bundles) bundle.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads encoded bundles into this message, after the ones it holds. */
    public void merge(byte[] data) throws p2_2 {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int count = in.readInt();
            if (count < 0) throw new p2_2("negative bundle count");
            for (int i = 0; i < count; i++) bundles.add(j1.read(in));
        } catch (IOException e) {
            throw new p2_2("Failed to parse upload batch: " + e.getMessage());
        }
    }

    public static g1_2 w() {
        return new g1_2(new h1_2());
    }
}
