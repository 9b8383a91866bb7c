package com.google.android.gms.internal.ads;

import java.util.concurrent.CountDownLatch;

/*
 * Stand-in for the ads SDK's internal pending cache result, under the name the app's code uses:
 * the first a or b decides it, and get waits for that.
 */
public final class M5_2 implements ad {
    private final CountDownLatch done = new CountDownLatch(1);
    private Object value;
    private Throwable error;

    @Override
    public synchronized void a(Object value) {
        if (done.getCount() == 0) return;
        this.value = value;
        done.countDown();
    }

    @Override
    public synchronized void b(Throwable error) {
        if (done.getCount() == 0) return;
        this.error = error;
        done.countDown();
    }

    public Object get() throws Exception {
        done.await();
        synchronized (this) {
            if (error instanceof Exception) throw (Exception) error;
            if (error != null) throw new RuntimeException(error);
            return value;
        }
    }
}
