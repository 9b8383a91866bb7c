/*
 * Action on a DownloadsFragment whose kind picks the work. Kind 0 updates the count label, kind 1
 * refreshes the list and then sends Unit on the events channel, and kind 2 refreshes the
 * selection. Kind 3 and any other kind both run a bulk action, each with a different mapper. The
 * action always returns Unit.
 */
package app.download2;

import kotlin.Lazy;
import app.panel.ActionDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FragmentAction implements Function0<Object> {
    public final int kind;
    public final DownloadsFragment owner;

    public FragmentAction(DownloadsFragment downloadsFragment, int i) {
        this.kind = i;
        this.owner = downloadsFragment;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                Lazy scope = DownloadsFragment.ioScope;
                this.owner.updateCountLabel();
                break;
            }
            case 1: {
                Lazy scope = DownloadsFragment.ioScope;
                // The list is refreshed before the event is sent, so anything reacting to the
                // event runs after the refresh.
                this.owner.refreshList();
                this.owner.getRunOnReady().invoke();
                break;
            }
            case 2: {
                Lazy scope = DownloadsFragment.ioScope;
                this.owner.updateSelectionLabels();
                break;
            }
            case 3: {
                Lazy scope = DownloadsFragment.ioScope;
                // The two bulk paths differ only in the object passed: ActionDispatcher(29) here,
                // ValueMapper(0) below.
                this.owner.runBulkAction((kotlin.jvm.functions.Function1) new ActionDispatcher(29));
                break;
            }
            default: {
                Lazy scope = DownloadsFragment.ioScope;
                this.owner.runBulkAction((kotlin.jvm.functions.Function1) new ValueMapper(0));
                break;
            }
        }
        return unit;
    }
}
