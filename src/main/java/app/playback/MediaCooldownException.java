/*
 * IOException for a media source in cooldown, carrying how many milliseconds to wait before
 * retrying.
 */
package app.playback;

import java.io.IOException;

public final class MediaCooldownException extends IOException {
   public final long retryAfterMs;

   public MediaCooldownException(long retryAfterMs) {
      super("Media source cooldown");
      this.retryAfterMs = retryAfterMs;
   }
}
