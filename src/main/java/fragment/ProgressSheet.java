/*
 * A dialog fragment that keeps the dialog it makes in a public field:
 * app.download2.DismissListener (kind 1) hands a dismissal of that dialog to its onDismiss while
 * the field still holds it.
 */
package fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressSheet extends DialogFragment {
    public Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }
}
