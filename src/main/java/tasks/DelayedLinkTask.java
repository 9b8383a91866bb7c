/*
 * When run, it hands its address and referer to extractor.SourceFetcher.get. A StreamLinkCallback
 * bound to the owner screen and type takes the result back to Server_Activity_BO.
 */
package tasks;

import extractor.SourceFetcher;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import helpers.StreamLinkCallback;

/** A converted address of Server_Activity_BO read after a pause, sent with its referer. */
public final class DelayedLinkTask implements Runnable {
    public final int type;
    public final Server_Activity_BO owner;
    public final String referer;
    public final String url;

    public DelayedLinkTask(int type, Server_Activity_BO owner, String referer, String url) {
        this.type = type;
        this.owner = owner;
        this.referer = referer;
        this.url = url;
    }

    @Override
    public void run() {
        // The referer is passed twice: once with the request and once to the callback, together
        // with type.
        SourceFetcher.get(url, referer, null, new StreamLinkCallback(owner, referer, type));
    }
}
