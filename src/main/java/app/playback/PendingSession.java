/*
 * Immutable record of a playback session waiting to expire, with its expiry time and the
 * DeferredCall tied to that expiry; equality and hashing use all three fields.
 */
package app.playback;

public final class PendingSession {
   public final PlaybkResult session;
   public final long expiresAt;
   public final DeferredCall expire;

   public PendingSession(PlaybkResult playbackSession, long expiresAt, DeferredCall deferredCall) {
      this.session = playbackSession;
      this.expiresAt = expiresAt;
      this.expire = deferredCall;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingSession)) {
         return false;
      } else {
         PlaybkResult otherSession = ((PendingSession)other).session;
         // session and expire must be non-null, since their equals methods are called directly.
         if (!this.session.equals(otherSession)) {
            return false;
         } else if (this.expiresAt != ((PendingSession)other).expiresAt) {
            return false;
         } else {
            return this.expire.equals(((PendingSession)other).expire);
         }
      }
   }

   public final int hashCode() {
      int hash = this.session.hashCode() * 31;
      long expiry = this.expiresAt;
      // The long is folded to int as high word XOR low word, as Long.hashCode does; for example
      // expiresAt 4294967297 (0x100000001) folds to 0.
      return (hash + (int)(expiry ^ expiry >>> 32)) * 31 + this.expire.hashCode();
   }

   public final String toString() {
      return "Pending(session=" + this.session + ", expiresAt=" + this.expiresAt + ", expire=" + this.expire + ')';
   }
}
