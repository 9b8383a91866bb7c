/*
 * Single-method callback that receives one string message.
 */
package app.playback;

public interface StringCallback {
   void onMessage(String message);
}
