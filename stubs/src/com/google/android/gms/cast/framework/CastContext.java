/*
 * Stand-in for com.google.android.gms.cast.framework.CastContext (Google Cast SDK, not served on
 * Maven Central): the app-wide cast entry point. Its session manager never holds a session, since
 * no cast device is ever found here.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
