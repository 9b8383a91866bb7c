/*
 * Runnable that scrolls one of a FilterPanel's chip groups back to its start: kind 0 scrolls the
 * top group and any other kind the bottom one. As a Runnable it can be posted so that it runs
 * after layout.
 */
package ui.filter;

import com.google.android.material.chip.ChipGroup;

public final class ChipGroupScrollRunnable implements Runnable {
    public final int kind;
    public final FilterPanel panel;

    public ChipGroupScrollRunnable(FilterPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.panel.binding.getTopChips().scrollTo(0, 0);
                return;
            default:
                this.panel.binding.getBottomChips().scrollTo(0, 0);
                return;
        }
    }
}
