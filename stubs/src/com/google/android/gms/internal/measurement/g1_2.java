package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's builder of an upload batch (h1_2), under the name the app's
 * code uses.
 */
public final class g1_2 extends f2_2 {
    public g1_2(h1_2 message) {
        super(message);
    }

    @Override
    protected Object copy(Object message) {
        h1_2 batch = new h1_2();
        for (j1 bundle : ((h1_2) message).bundles) batch.add(bundle);
        return batch;
    }
}
