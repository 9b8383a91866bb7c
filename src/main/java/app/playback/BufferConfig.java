/*
 * Immutable buffering settings: minimum, maximum and rebuffer durations in milliseconds plus a
 * byte figure, compared and hashed field by field.
 */
package app.playback;

public final class BufferConfig {
   public final int minMs;
   public final int maxMs;
   public final int rebufferMs;
   public final int bytes;

   public BufferConfig(int minMs, int maxMs, int rebufferMs, int bytes) {
      this.minMs = minMs;
      this.maxMs = maxMs;
      this.rebufferMs = rebufferMs;
      this.bytes = bytes;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof BufferConfig)) {
         return false;
      } else {
         int otherMinMs = ((BufferConfig)other).minMs;
         if (this.minMs != otherMinMs) {
            return false;
         } else if (this.maxMs != ((BufferConfig)other).maxMs) {
            return false;
         } else if (this.rebufferMs != ((BufferConfig)other).rebufferMs) {
            return false;
         } else {
            return this.bytes == ((BufferConfig)other).bytes;
         }
      }
   }

   public final int hashCode() {
      // The 1000 term is the fixed start value also shown in toString; it is not stored, so it
      // adds the same amount to every hash.
      return (((this.minMs * 31 + this.maxMs) * 31 + 1000) * 31 + this.rebufferMs) * 31 + this.bytes;
   }

   public final String toString() {
      return "Config(minMs=" + this.minMs + ", maxMs=" + this.maxMs + ", startMs=1000, rebufferMs=" + this.rebufferMs + ", bytes=" + this.bytes + ')';
   }
}
