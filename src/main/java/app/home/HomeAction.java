/*
 * Kotlin Function0 bound to a HomeFragment, whose kind picks the action: post the error display,
 * start a load, reset and reload channels, or open the choice dialog. It always returns Unit.
 */
package app.home;

import android.view.View;

import app.home.util.HomeUtils;
import app.net.request.TicketManager;
import app.panel.PanelRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.Job;

public final class HomeAction implements Function0 {
    public final int kind;
    public final HomeFragment owner;

    public HomeAction(HomeFragment h, int kind) {
        this.kind = kind;
        this.owner = h;
    }

    @Override
    public final Object invoke() {
        Unit ret = Unit.INSTANCE;

        switch (this.kind) {
            case 0: {
                View v = this.owner.rootView;
                if (v != null) {
                    // Posting to rootView runs showError later on the view's thread; with no
                    // rootView, nothing happens.
                    v.post(new HomeUpdateTask(this.owner, 1));
                }
                break;
            }

            case 1: {
                this.owner.loadSections(false, true, false);
                break;
            }

            case 2: {
                HomeFragment h = this.owner;
                Job job = h.channelsJob;
                if (job != null) {
                    // The running channels job is cancelled and the short cache is emptied before
                    // loadChannels(true) runs.
                    job.cancel(null);
                }
                h.channelsJob = null;
                PanelRepository pr = PanelRepository.INSTANCE;
                PanelRepository.shortCache.invalidate();
                h.loadChannels(true);
                TicketManager tickets = h.ticketManager;
                // With no pending ticket, or one already consumed, a full load is requested;
                // otherwise only a block refresh is scheduled.
                if ((Integer) tickets.pending == null || tickets.consumed) {
                    h.loadSections(true, false, false);
                } else {
                    h.scheduleBlockRefresh();
                }
                break;
            }

            default: {
                HomeUtils.showChoiceDialog(this.owner.hostActivity());
                break;
            }
        }

        return ret;
    }
}
