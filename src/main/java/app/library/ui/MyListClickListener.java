/*
 * Click handler bound to a MyListActivity, with kind choosing the action: kind 0 closes the
 * activity, and every other kind builds a MaterialAlertDialogBuilder from four resource ids and shows it,
 * passing a ConfirmDialogListener with code 3 to d.
 */
package app.library.ui;

import android.app.Activity;
import android.view.View;

import com.garvenix.orgs.ui.library.MyListActivity;

import app.account.ConfirmDialogListener;
import com.garvenix.orgs.R;

public final class MyListClickListener implements android.view.View.OnClickListener {
    // selects which action this instance performs
    public final int kind;
    public final MyListActivity activity;

    public MyListClickListener(MyListActivity myListActivity, int kind) {
        this.kind = kind;
        this.activity = myListActivity;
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
                    builder.setTitle(R.string.my_list_click_listener_title);
                    builder.setMessage(R.string.my_list_clear_title);
                    // The ConfirmDialogListener receives this same activity, so its code-3 action
                    // runs against this screen, while the negative button gets a null listener.
                    builder.setNegativeButton(R.string.downloads_select_mode_exit, null).setPositiveButton(R.string.confirm, new ConfirmDialogListener(3, activity)).show();
                    return;
                }
        }
    }
}
