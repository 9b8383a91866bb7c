package com.google.android.gms.internal.ads;

/*
 * Stand-in for the ads SDK's internal pending request, under the name the app's code uses: it ends
 * once, with a result or with the error l1 is given; later outcomes are ignored.
 */
public abstract class GB {
    private boolean done;
    private Object result;
    private Gw error;

    /** Ends the request with an error, unless it has already ended. */
    public synchronized void l1(Gw error) {
        if (done) return;
        done = true;
        this.error = error;
    }

    /** Ends the request with a result, unless it has already ended. */
    protected synchronized void complete(Object result) {
        if (done) return;
        done = true;
        this.result = result;
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Gw getError() {
        return error;
    }
}
