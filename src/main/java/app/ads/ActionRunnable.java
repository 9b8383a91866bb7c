/*
 * Runs one of two actions at most once among all ActionRunnables that share the same
 * AtomicBoolean. compareAndSet lets only the first invoke through, and later calls just return
 * r7.j_2.a. Kind 0 clears AdManager's loading state and loads an app-open ad. Any other kind sets
 * AdManager.sessionVersion to 2500 ms past elapsedRealtime and decrements requestCounter.
 */
package app.ads;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionRunnable implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final AtomicBoolean flag;

    public ActionRunnable(AtomicBoolean claimed, int kind) {
        this.kind = kind;
        this.flag = claimed;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (this.kind) {
            case 0:
                if (this.flag.compareAndSet(false, true)) {
                    AdManager.rewardedLoading.set(false);
                    AdManager adManager = AdManager.INSTANCE;
                    AdManager.resetInterstitialLoading();
                    adManager.loadAppOpen();
                }
                return kotlin.Unit.INSTANCE;
            default:
                if (this.flag.compareAndSet(false, true)) {
                    AdManager.sessionVersion = SystemClock.elapsedRealtime() + 2500;
                    AdManager.requestCounter.decrementAndGet();
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
