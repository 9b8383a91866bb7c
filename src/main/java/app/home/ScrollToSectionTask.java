/*
 * Runnable with two unrelated jobs, chosen by the constructor. Kind 0 restores the home list's
 * saved scroll position, and kind 1 applies a started ad cue to a PlayerActivity. Both first check
 * that their captured token still matches the owner's current generation, so work posted for an
 * earlier request does nothing.
 */
package app.home;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.Cue;
import app.ads.PlayerSlot;
import app.databinding.HomeBinding;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.garvenix.orgs.ui.player.PlayerActivity;

public final class ScrollToSectionTask implements Runnable {
    public final int kind;
    public final long token;
    public final Object owner;
    public final Object result;
    public final Object target;

    public ScrollToSectionTask(HomeFragment o, HomeBinding b, long tk, HomeScrollAnchor at) {
        this.kind = 0;
        this.owner = o;
        this.result = b;
        this.token = tk;
        this.target = at;
    }

    public ScrollToSectionTask(long tk, PlayerActivity o, Cue m, PlayerSlot s) {
        this.kind = 1;
        this.token = tk;
        this.owner = o;
        this.result = m;
        this.target = s;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HomeFragment h = (HomeFragment) this.owner;
                HomeBinding b = (HomeBinding) this.result;
                HomeScrollAnchor at = (HomeScrollAnchor) this.target;
                // Any mismatch means a newer binding, request, detach or anchor has replaced this
                // one, so the restore is dropped.
                if (h.binding != b || this.token != h.requestId || !h.isAttached() || h.scrollState != at) {
                    return;
                }

                LinearLayoutManager layoutManager = null;
                // Clearing scrollState makes the saved anchor apply at most once.
                h.scrollState = null;
                String key = HomeFragment.panelCacheKey();
                int itemCount = h.sectionAdapter.getItems().size();
                // Prefer the saved section anchor, fall back to the clamped saved position
                Integer position = null;
                // The saved position applies only when it was stored for the same panel cache key
                // and the list has items.
                if (key.equals(at.cacheKey) && itemCount > 0) {
                    String anchor = at.sectionAnchor;
                    Integer anchored = null;
                    if (anchor != null) {
                        int index = h.sectionAdapter.indexOfSectionKey(anchor);
                        // Example: with 5 items, anchor index 3 is used, while -1 or 5 leaves
                        // anchored null so at.position is used instead.
                        if (index >= 0 && index < itemCount) {
                            anchored = index;
                        }
                    }
                    position = anchored != null ? anchored : kotlin.ranges.RangesKt.coerceIn(at.getPosition(), 0, itemCount - 1);
                }
                if (position == null) {
                    return;
                }

                RecyclerView.LayoutManager lm = ((FocusSafeRecyclerView) b.recyclerView).getLayoutManager();
                // Scrolling by position with an offset needs a LinearLayoutManager; with any other
                // manager the restore is skipped.
                if (lm instanceof LinearLayoutManager) {
                    layoutManager = (LinearLayoutManager) lm;
                }
                if (layoutManager == null) {
                    return;
                }
                layoutManager.scrollToPositionWithOffset(position, at.offset);
                break;
            }

            default: {
                PlayerActivity a = (PlayerActivity) this.owner;
                Cue m = (Cue) this.result;
                PlayerSlot s = (PlayerSlot) this.target;
                // Stops if a newer load replaced this one or the activity is closing.
                if (this.token != a.loadGeneration || a.isFinishing() || a.isDestroyed()) break;
                a.adController.markStarted(m.getId());
                // An active playback sets autoPlay2; otherwise the slot's delayMs is added to
                // failedSources, and the markers are redrawn afterwards.
                if (s.getActivePlayback()) {
                    a.autoPlay2 = true;
                } else {
                    a.failedSources.add(s.getDelayMs());
                }
                a.updateAdMarkers();
                break;
            }
        }
    }
}
