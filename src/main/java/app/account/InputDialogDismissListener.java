/*
 * Cleans up after an input dialog closes: clears the activity's pending subscription refresh flag,
 * removes the given lifecycle observer from the activity's observers, and empties the text field.
 */
package app.account;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garvenix.orgs.ui.account.AccountActivity;

public final class InputDialogDismissListener implements DialogInterface.OnDismissListener {
    public final AccountActivity activity;
    public final LifecycleObserverAdapter observer;
    public final EditText input;

    public InputDialogDismissListener(AccountActivity accountActivity, LifecycleObserverAdapter lifecycleObserverAdapter, EditText editText) {
        this.activity = accountActivity;
        this.observer = lifecycleObserverAdapter;
        this.input = editText;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        AccountActivity accountActivity = this.activity;
        accountActivity.pendingSubscriptionRefresh = false;
        // Removal uses the instance given to the constructor, so it must be the same object that
        // is stored in observers.
        accountActivity.getLifecycle().removeObserver(this.observer);
        this.input.setText("");
    }
}
