/*
 * Runs one blocking OkHttp call for a server screen on the calling thread and hands the outcome to
 * a new ResultListener built from owner and type: the response when execute returns, the
 * IOException when it throws.
 */
package util;

import android.app.Activity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import hb.ResultListener;

/** Sends a server screen's page request on the running (background) thread; its answer goes to a ResultListener. */
public final class ThreadTask implements Runnable {
    public final int type;
    public final Activity owner;
    public final OkHttpClient client;
    public final Request request;

    public ThreadTask(int type, Activity owner, OkHttpClient client, Request request) {
        this.type = type;
        this.owner = owner;
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        ResultListener callback = new ResultListener(owner, type);
        okhttp3.Call call = client.newCall(request);
        try {
            // execute blocks until the answer arrives, so run belongs on a background thread; an
            // IOException from execute skips onResponse and goes to onFailure with the same call.
            callback.onResponse(call, call.execute());
        } catch (java.io.IOException e) {
            callback.onFailure(call, e);
        }
    }
}
