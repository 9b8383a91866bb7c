/*
 * Single-method callback that receives each AdEvent.
 */
package app.ads;

import events.AdEvent;

public interface AdEventCallback {
    void onEvent(AdEvent adEvent);
}
