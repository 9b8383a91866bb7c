/*
 * Each time the dialog is shown, sets the dialog holder's positive button to an
 * InputDialogClickListener that carries this listener's timestamp, text field, activity and
 * holder.
 */
package app.account;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garvenix.orgs.ui.account.AccountActivity;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog holder;
    public final EditText input;
    public final AccountActivity activity;
    public final long timestamp;

    /**
     * The parameters come in the order timestamp, field, activity, holder, which differs from the
     * field order, so callers must pass them in this sequence.
     */
    public DialogShowListener(long j, EditText editText, AccountActivity accountActivity, AlertDialog dialogHolder) {
        this.holder = dialogHolder;
        this.input = editText;
        this.activity = accountActivity;
        this.timestamp = j;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.holder.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new InputDialogClickListener(this.timestamp, this.input, this.activity, this.holder));
    }
}
