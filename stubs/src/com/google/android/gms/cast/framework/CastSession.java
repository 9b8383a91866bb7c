/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (Google Cast SDK, not served on
 * Maven Central): a session with a receiver. None is ever created here.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient client = new RemoteMediaClient();

    public boolean isConnected() {
        return false;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
