/*
 * Gives a dialog button a non-null listener that ignores both the dialog and the button index.
 */
package app.jobs;

import android.content.DialogInterface;

/** Dialog button listener that does nothing. */
public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialog, int which) {}
}
