/*
 * Click listener for a SelectionDialog's buttons. The submitted flag in the dialog's filter state,
 * which DismissHandler also sets on dismiss, keeps the selection from being delivered twice, for
 * example after a double tap.
 */
package ui.filter;

import android.view.View;

import java.util.Set;

/**
 * Kind 0 submits a copy of the dialog's selection through its {@code onPick} and dismisses,
 * but only the first time; any other kind just dismisses.
 */
public final class FilterSheetClickListener implements View.OnClickListener {
    public final int kind;
    public final FilterDialog dialog;

    public FilterSheetClickListener(FilterDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0: {
                FilterDialog selectionDialog = this.dialog;
                SelectionState filterState = selectionDialog.getSelectionState();
                Set copyOf;
                if (filterState.submitted) {
                    copyOf = null;
                } else {
                    // The flag is set before onPick runs, so a second click that arrives while
                    // onPick is still working finds it true and returns without doing anything.
                    filterState.submitted = true;
                    copyOf = new java.util.LinkedHashSet<>(filterState.selectedIds);
                }
                if (copyOf != null) {
                    selectionDialog.getOnPick().invoke(copyOf);
                    selectionDialog.dismiss();
                }
                return;
            }
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
