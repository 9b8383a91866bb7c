/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManager (Google Cast SDK, not served
 * on Maven Central): holds the current cast session, which stays null as no device connects.
 */
package com.google.android.gms.cast.framework;

public class SessionManager {
    private CastSession current;

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Ends the current session, if any; stopCasting also stops the receiver's media. */
    public void endCurrentSession(boolean stopCasting) {
        current = null;
    }
}
