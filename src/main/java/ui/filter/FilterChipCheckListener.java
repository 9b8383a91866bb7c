/*
 * Sends a chip's checked change to the onSelect callback, together with that chip's choice id.
 * Multiple-choice chips report every toggle. Single-choice chips report only a check, and
 * unchecking one makes the panel rebind its filters instead.
 */
package ui.filter;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class FilterChipCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final FilterPanel panel;
    public final boolean multiSelect;
    public final kotlin.jvm.functions.Function1<Object, Object> onSelect;
    public final Choice choice;

    public FilterChipCheckListener(FilterPanel panel, boolean multiSelect, kotlin.jvm.functions.Function1<Object, Object> onSelect, Choice choice) {
        this.panel = panel;
        this.multiSelect = multiSelect;
        this.onSelect = onSelect;
        this.choice = choice;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Changes made while the panel rebinds its chips are ignored.
        if (this.panel.updating) {
            return;
        }
        kotlin.jvm.functions.Function1<Object, Object> function1 = this.onSelect;
        Choice choice = this.choice;
        boolean z = this.multiSelect;
        String id = choice.getId();
        if (z) {
            Chip chip = button instanceof Chip ? (Chip) button : null;
            if (chip != null) {
                // The new state is set on the chip itself before the callback runs; a button that
                // is not a Chip skips this step, but the callback still runs.
                chip.setChecked(isChecked);
            }
            function1.invoke(id);
            return;
        }
        if (isChecked) {
            function1.invoke(id);
        } else {
            // No callback runs for an uncheck in single-choice mode; the panel rebinds its filters
            // from its own state instead.
            this.panel.bindFilters();
        }
    }
}
