/*
 * Deferred retry that asks the shared AdManager to show an interstitial again. It keeps the
 * activity only through a WeakReference, so the pending action does not keep it alive.
 */
package app.ads;

import java.lang.ref.WeakReference;
import java.util.List;

import app.functions.Action;
import app.media.AdResponse;
import kotlin.Unit;

public final class AdLoadAction implements Action {
    public final int $r8$classId;
    public final WeakReference activityRef;
    public final List adUnits;
    public final int attempt;
    public final AdResponse response;
    public final String placement;

    public AdLoadAction(WeakReference activityRef, List adUnits, int attempt, AdResponse response, String placement, int classId) {
        this.$r8$classId = classId;
        this.activityRef = activityRef;
        this.adUnits = adUnits;
        this.attempt = attempt;
        this.response = response;
        this.placement = placement;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // Id 0 retries through showInterstitialWhenResumed and any other id through
        // showInterstitialWhenLandscape. Both pass attempt plus one, so an action made with
        // attempt 0 retries as attempt 1, with response and placement unchanged.
        switch (this.$r8$classId) {
            case 0:
                AdManager.instance.showInterstitialWhenResumed(this.activityRef, this.adUnits, this.attempt + 1, this.response, this.placement);
                return unit;
            default:
                AdManager.instance.showInterstitialWhenLandscape(this.activityRef, this.adUnits, this.attempt + 1, this.response, this.placement);
                return unit;
        }
    }
}
