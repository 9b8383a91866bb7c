/*
 * One-shot latch for the home page's reconnect reload: armed while the device is online, and
 * disarmed by the reload that runs when the device comes back online.
 */
package app.state;

public final class ReconnectFlag {
    public boolean armed = true;
}
