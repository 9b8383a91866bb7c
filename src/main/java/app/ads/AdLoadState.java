/*
 * Per-placement loading state: the loaded ad, a loaded flag, the last load time and the placement
 * name.
 */
package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.nativead.NativeAd;

import java.lang.ref.WeakReference;

public final class AdLoadState {
    public NativeAd ad;
    /**
     * Held weakly, so this state never keeps the activity from being collected.
     */
    public final WeakReference<Activity> activityRef;
    public boolean loaded;
    public long lastLoadTime;
    public String placement;

    public AdLoadState(Activity activity, String placement) {
        this.placement = placement;
        this.activityRef = new WeakReference(activity);
    }
}
