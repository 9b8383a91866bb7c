/*
 * Runnable posted for a HomeFragment, whose kind picks one step. The steps are: rebuild the
 * section list, show the error state, run a queued retry, refresh blocks, or react to a
 * connectivity check. Each step reads the fragment's live fields at run time, not values captured
 * when the task was posted.
 */
package app.home;

import java.util.ArrayList;
import java.util.WeakHashMap;

import app.library.UpdateGate;
import app.state.ReconnectFlag;
import app.ui2.SnackbarHelperKt;

public final class HomeUpdateTask implements Runnable {
    public final int kind;
    public final HomeFragment owner;

    public HomeUpdateTask(HomeFragment o, int kind) {
        this.kind = kind;
        this.owner = o;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HomeFragment h = this.owner;
                if (!(h.binding == null || h.getSections().isEmpty())) {
                    ArrayList builtSections = h.buildSections(h.getSections());
                    h.sectionAdapter.setSections(builtSections);
                }
                break;
            }

            case 1: {
                this.owner.showError();
                break;
            }

            case 2: {
                HomeFragment h = this.owner;
                // retryScheduled is cleared before the check, so a later retry can be queued even
                // if this one does nothing.
                h.retryScheduled = false;
                if (h.binding != null && UpdateGate.INSTANCE.getActive()) {
                    h.loadSections(true, false, false);
                }
                break;
            }

            case 3: {
                HomeFragment h = this.owner;
                h.scheduleBlockRefresh();
                h.refreshIfStale();
                break;
            }

            default: {
                HomeFragment h = this.owner;
                if (h.binding == null) break;

                boolean offline = h.isOffline();
                boolean canAutoLoad = h.isAttached() && !UpdateGate.INSTANCE.getActive();
                ReconnectFlag offlineState = h.offlineState;
                // Throws NullPointerException at once if offlineState is null.
                offlineState.getClass();
                if (!offline) {
                    // armed is set only while online and is cleared when the reload below fires,
                    // so the action runs once per drop from online to offline. An online tick arms
                    // it, the next offline tick reloads, and later offline ticks do not.
                    offlineState.armed = true;
                }
                final boolean reload = offline && canAutoLoad && offlineState.armed;
                if (reload) {
                    offlineState.armed = false;
                }
                if (!h.isAttached() || UpdateGate.INSTANCE.getActive()) {
                    break;
                }

                if (!offline) {
                    // The overlay is shown only when the list already has items.
                    if (!(h.sectionAdapter.getItems().size() <= 0)) {
                        h.showOverlay();
                    }
                } else {
                    h.hideLoadingOverlay();
                    if (reload) {
                        WeakHashMap registry = SnackbarHelperKt.registry;
                        SnackbarHelperKt.runAction(new HomeAction(h, 2));
                    }
                }
                break;
            }
        }
    }
}
