/*
 * Runnable that acts on a message string later: mode 0 completes a pending entry in
 * SessionRegistry, and any other mode removes the session from PlaybackPreparer.
 */
package app.playback;

import android.os.Handler;

public final class DeferredCall implements Runnable {
   public final int mode;
   public final String message;

   public DeferredCall(String s, int id) {
      this.mode = id;
      this.message = s;
   }

   @Override
   public final void run() {
      // The same string is passed unchanged in both modes.
      String s = this.message;
      switch(mode) {
         case 0:
            Handler handler = SessionRegistry.mainHandler;
            SessionRegistry.completePending(s);
            return;
         default:
            PlaybackPreparer preparer = PlaybackPreparer.INSTANCE;
            PlaybackPreparer.removeSession(s);
            return;
      }
   }
}
