/*
 * Finds which row of a choice list matches a setting the player activity currently holds, for use
 * as a preselected index. kind chooses the setting: 0 looks up decoderMode directly in the list.
 * 1, 2 and any other value scan Pair rows and compare the int in second with bufferedPercent,
 * requestedSourceIndex or bufferDurationSec. Every branch falls back to index 0 when nothing
 * matches.
 */
package app.playback;

import app.functions.Action;
import kotlin.Pair;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.util.List;

public final class SelectedIndexFinder implements Action {
    public final int kind;
    public final List items;
    public final PlayerActivity activity;
    public SelectedIndexFinder(final int kind, final PlayerActivity playerActivity, final List list) {
        this.kind = kind;
        this.items = list;
        this.activity = playerActivity;
    }

    @Override // app.functions.Action
    public final Object invoke() {
        final List<Pair> list;
        final int kind = this.kind;
        final PlayerActivity playerActivity = this.activity;
        final var defaultIndex = 0;
        final var closestIndex = -1;
        Pair pair;
        switch (kind) {
            case 0:
                list = this.items;
                // indexOf runs twice, and a missing decoderMode (-1) maps to row 0.
                return (list.indexOf(playerActivity.getDecoder()) >= 0) ? list.indexOf(playerActivity.getDecoder()) : defaultIndex;
            case 1:
                final int[] timerOptions = PlayerActivity.sleepTimerMinutes;
                list = this.items;
                final var requestedFocus = 0;
                final var it = list.iterator();
                var index = requestedFocus;
                // In case it is not found.
                var closestValue = closestIndex;
                // The linear scan stops at the first match, so duplicate values resolve to the
                // earliest row. For example, seconds [10, 25, 50] with bufferedPercent 25 yields
                // 1, and 30 yields 0.
                while (it.hasNext()) {
                    pair = (Pair)it.next();
                    // Every element must be a Pair whose second is a Number, or the casts throw.
                    if (((Number)pair.getSecond()).intValue() == playerActivity.getSubtitleEdge()) {
                        closestValue = index;
                        break;
                    }
                    index++;
                }
                // -1 still means no match here and becomes the default row, so an empty list and a
                // missing value both give 0.
                if (closestValue < 0) {
                    closestValue = defaultIndex;
                }
                return closestValue;
            case 2:
                final int[] timerOptions2 = PlayerActivity.sleepTimerMinutes;
                list = this.items;
                final var it2 = list.iterator();
                var index2 = 0;
                var closestValue2 = -1;
                while (it2.hasNext()) {
                    pair = (Pair)it2.next();
                    // Same scan as kind 1, compared against requestedSourceIndex.
                    if (((Number)pair.getSecond()).intValue() == playerActivity.getSubtitleColor()) {
                        closestValue2 = index2;
                        break;
                    }
                    index2++;
                }
                if (closestValue2 < 0) {
                    closestValue2 = defaultIndex;
                }
                return closestValue2;
            default:
                final int[] timerOptions3 = PlayerActivity.sleepTimerMinutes;
                list = this.items;
                final var it3 = list.iterator();
                var index3 = 0;
                var closestValue3 = -1;
                while (it3.hasNext()) {
                    pair = (Pair)it3.next();
                    // Same scan again, against bufferDurationSec. This branch also handles any
                    // kind other than 0, 1 or 2.
                    if (((Number)pair.getSecond()).intValue() == playerActivity.getSubtitleBackground()) {
                        closestValue3 = index3;
                        break;
                    }
                    index3++;
                }
                if (closestValue3 < 0) {
                    closestValue3 = defaultIndex;
                }
                return closestValue3;
        }
    }
}
