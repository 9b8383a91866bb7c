/*
 * Immutable value pairing a MediaPrefixType state with required and length counts; it is compared,
 * hashed and printed by all three fields.
 */
package app.playback;

public final class BufferResult {
   public final MediaPrefixType state;
   public final int required;
   public final int length;

   /**
    * Example: defaults = 6 zeroes both counts whatever was passed, defaults = 2 zeroes only
    * required, and other bits are ignored.
    */
   public BufferResult(MediaPrefixType mediaPrefixType, int required, int length, int defaults) {
      // Bits 2 and 4 mark arguments left at their default of 0.
      if ((defaults & 2) != 0) {
         required = 0;
      }

      if ((defaults & 4) != 0) {
         length = 0;
      }

      this.state = mediaPrefixType;
      this.required = required;
      this.length = length;
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof BufferResult)) {
         return false;
      } else {
         MediaPrefixType otherState = ((BufferResult)other).state;
         // States are compared by reference, not with equals.
         if (this.state != otherState) {
            return false;
         } else if (this.required != ((BufferResult)other).required) {
            return false;
         } else {
            return this.length == ((BufferResult)other).length;
         }
      }
   }

   public final int hashCode() {
      // state must be non-null, or hashCode throws NullPointerException.
      return (this.state.hashCode() * 31 + this.required) * 31 + this.length;
   }

   public final String toString() {
      return "Result(state=" + this.state + ", required=" + this.required + ", length=" + this.length + ')';
   }
}
