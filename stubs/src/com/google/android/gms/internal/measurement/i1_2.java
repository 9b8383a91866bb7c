package com.google.android.gms.internal.measurement;

/*
 * Stand-in for the measurement SDK's builder of an event bundle (j1), under the name the app's
 * code uses.
 */
public final class i1_2 extends f2_2 {
    public i1_2(j1 message) {
        super(message);
        e();
    }

    @Override
    protected Object copy(Object message) {
        j1 bundle = (j1) message;
        return new j1(bundle.events.clone(), bundle.uploadTimestamp);
    }
}
