/*
 * Captured retry of an interstitial load: it stores every argument of an earlier attempt and, when
 * invoked, calls loadInterstitial again on the shared AdManager with them.
 */
package app.ads;

import android.app.Activity;

import app.functions.Action;
import kotlin.Unit;

import java.util.List;

public final class AdRetryAction implements Action {
    public final Activity activity;
    public final List adUnits;
    public final int attempt;
    public final Action onFinished;
    public final boolean showLoading;
    public final boolean ignoreCooldown;
    public final Action onShown;
    public final Action onDismissed;
    public final Action onFailed;
    public final String placement;

    public AdRetryAction(Activity activity, List adUnits, int attempt, Action onFinished, boolean showLoading, boolean ignoreCooldown, Action onShown, Action onDismissed, Action onFailed, String placement) {
        this.activity = activity;
        this.adUnits = adUnits;
        this.attempt = attempt;
        this.onFinished = onFinished;
        this.showLoading = showLoading;
        this.ignoreCooldown = ignoreCooldown;
        this.onShown = onShown;
        this.onDismissed = onDismissed;
        this.onFailed = onFailed;
        this.placement = placement;
    }

    @Override
    public final Object invoke() {
        // Only the attempt number changes, by one; all callbacks, flags and the placement are
        // forwarded unchanged, so a retry built with attempt 2 loads with attempt 3. Nothing here
        // stops repeated retries, and each invoke issues one new load.
        AdManager.instance.loadInterstitial(this.activity, this.adUnits, this.attempt + 1, this.onFinished, this.showLoading, this.ignoreCooldown, this.onShown, this.onDismissed, this.onFailed, this.placement);
        return Unit.INSTANCE;
    }
}
