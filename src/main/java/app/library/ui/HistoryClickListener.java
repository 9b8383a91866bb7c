/*
 * Click handler bound to a HistoryActivity, with kind choosing the action: kind 0 closes the
 * activity, and every other kind builds a MaterialAlertDialogBuilder from four resource ids and shows it,
 * passing a ConfirmDialogListener with code 2 to d.
 */
package app.library.ui;

import android.app.Activity;
import android.view.View;

import com.garvenix.orgs.ui.library.HistoryActivity;

import app.account.ConfirmDialogListener;
import com.garvenix.orgs.R;

public final class HistoryClickListener implements android.view.View.OnClickListener {
    // selects which action this instance performs
    public final int kind;
    public final HistoryActivity activity;

    public HistoryClickListener(HistoryActivity historyActivity, int kind) {
        this.kind = kind;
        this.activity = historyActivity;
    }

    @Override
    public void onClick(View view) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                {
                    // static field read with no further use
                    activity.finish();
                    return;
                }
            default:
                {
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.history_click_listener_title);
                    builder.setMessage(R.string.history_clear_title);
                    // The ConfirmDialogListener receives this same activity, so its code-2 action
                    // runs against this screen, while the negative button gets a null listener.
                    builder.setNegativeButton(R.string.downloads_select_mode_exit, null).setPositiveButton(R.string.confirm, new ConfirmDialogListener(2, activity)).show();
                    return;
                }
        }
    }
}
