/*
 * Deferred action that either finishes at once or shows an interstitial for a placement, and
 * always returns Unit.
 */
package app.ads;

import android.app.Activity;

import kotlin.jvm.functions.Function0;
import app.functions.Action;
import kotlin.Unit;

import java.util.List;

public final class AdShowAction implements Action {
    public final boolean skipAd;
    public final Function0 onFinished;
    public final Activity activity;
    public final List adUnits;
    public final String placement;

    public AdShowAction(boolean skipAd, Function0 onFinished, Activity activity, List adUnits, String placement) {
        this.skipAd = skipAd;
        this.onFinished = onFinished;
        this.activity = activity;
        this.adUnits = adUnits;
        this.placement = placement;
    }

    @Override
    public final Object invoke() {
        Function0 thunk = this.onFinished;
        // With skipAd set, the onFinished thunk runs directly and no ad is requested. Otherwise
        // the same thunk is handed to showInterstitial$default together with the activity, ad
        // units and placement.
        if (this.skipAd) {
            thunk.invoke();
        } else {
            AdManager.instance.showInterstitial(this.activity, this.adUnits, thunk, this.placement);
        }
        return Unit.INSTANCE;
    }
}
