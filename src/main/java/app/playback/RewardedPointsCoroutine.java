/*
 * Suspend block that replaces the activity's rewarded ad request with a new one and tries to show
 * it. It stores the given list as adTags and destroys any previous adRequestState. It then builds
 * a RewardedSeriesManager with tag points_rewarded and slot 2 and records it on the activity.
 * Finally it configures maxAds, prepares the manager and calls tryShow with the activity's ad tag.
 */
package app.playback;

import app.ads.RewardedSeriesManager;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import android.support.v4.media.session.h_2;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.ResultKt;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.List;

public final class RewardedPointsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PlayerActivity activity;
    public final List points;

    public RewardedPointsCoroutine(final PlayerActivity playerActivity, final List list, final Continuation continuation) {
        super(2, continuation);
        this.activity = playerActivity;
        this.points = list;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        return new RewardedPointsCoroutine(this.activity, this.points, continuation);
    }

    @Override // app.functions.Function2
    public final Object invoke(final Object obj, final Object obj2) {
        return ((RewardedPointsCoroutine)this.create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object obj) {
        final CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        final var activity = this.activity;
        activity.adTags = this.points;

        final var adRequestState = activity.adRequestState;
        // The old manager is destroyed before its replacement is made, and with none present this
        // step is skipped.
        if(adRequestState != null) {
            adRequestState.destroy();
        }

        final var stateAdTag = "points_rewarded";
        final var stateAdSlot = 2;

        final RewardedSeriesManager rewardedSeriesManager = new RewardedSeriesManager(activity, stateAdTag, stateAdSlot, new h_2(activity));
        // Stored before prepare and tryShow, so the activity already holds this manager while it
        // loads and shows.
        activity.adRequestState = rewardedSeriesManager;

        rewardedSeriesManager.setMaxAds(RangesKt.coerceIn(2, 1, 2));
        rewardedSeriesManager.prepare();
        // prepare runs before tryShow, and tryShow receives the tag the activity reports at this
        // moment.
        rewardedSeriesManager.tryShow(activity.getAdTag());

        return Unit.INSTANCE;
    }
}
