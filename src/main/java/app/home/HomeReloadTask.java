/*
 * Runnable that reloads home sections for one request token and drops the work once the fragment's
 * requestId has moved on.
 */
package app.home;

import java.util.List;

import app.data.HomeLayoutCache;

public final class HomeReloadTask implements Runnable {
    public final int kind;
    public final long token;
    public final HomeFragment owner;

    /**
     * This constructor always creates kind 2.
     */
    public HomeReloadTask(long tk, HomeFragment o) {
        this.kind = 2;
        this.token = tk;
        this.owner = o;
    }

    public HomeReloadTask(HomeFragment o, long tk, int kind) {
        this.kind = kind;
        this.owner = o;
        this.token = tk;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HomeFragment h = this.owner;
                // Cleared before the checks, so a stale or skipped run still lets a new block
                // fetch be scheduled.
                h.blockFetchPending = false;
                if (h.binding != null && this.token == h.requestId && h.isAttached() && !h.ticketManager.isActive()) {
                    HomeSectionRequest cache = h.sectionRequest;
                    List sections = h.getVisibleSections();
                    // Sections load only when the cache lookup for the current key and the visible
                    // sections returns an entry.
                    if (cache.lookup((String) h.sectionRequest.key, sections, false) != null) {
                        h.loadSections(true, true, true);
                    }
                }
                break;
            }

            case 1: {
                HomeFragment h = this.owner;
                if (h.binding != null && this.token == h.requestId && h.isAttached()) {
                    h.loadSections(true, true, true);
                }
                break;
            }

            default: {
                HomeFragment h = this.owner;
                // Kind 2 checks only the token, not the binding or attachment.
                if (this.token == h.requestId) {
                    h.scheduleBlockRefresh();
                }
                break;
            }
        }
    }
}
