/*
 * Mutable per-player state: the current URL, diagnostics, retry count, pause flag and last
 * position, plus a dispatcher fixed at construction.
 */
package app.playback;

import com.garvenix.orgs.data.remote.DependencyFactory;

import app.diagnostics.DiagnosticContext;
import kotlin.jvm.functions.Function0;

public final class PlayerState {
   public final Function0 dispatcher;
   public String currentUrl;
   public DiagnosticContext meta;
   public int retryCount;
   public boolean paused;
   public long lastPosition;

   public PlayerState() {
      this.dispatcher = new DependencyFactory(7);
      // currentUrl starts empty rather than null.
      this.currentUrl = "";
      this.meta = new DiagnosticContext();
   }
}
