/*
 * Mutable integer counter that starts at zero and has no synchronization of its own.
 */
package app.playback;

public final class Counter {
   public int count = 0;
}
