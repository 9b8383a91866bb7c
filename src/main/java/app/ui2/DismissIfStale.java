/*
 * A deferred check for an action sheet. When it runs, it dismisses the dialog unless
 * UiUtils.isLoggedInAs still returns true for the stored time, key and tag.
 */
package app.ui2;

public final class DismissIfStale implements java.lang.Runnable {
    public final int kind;
    public final long time;
    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    public final String key;
    public final String tag;

    public DismissIfStale(com.google.android.material.bottomsheet.BottomSheetDialog actionSheetDialog, String str, long j, String str2, int i) {
        this.kind = i;
        this.dialog = actionSheetDialog;
        this.key = str;
        this.time = j;
        this.tag = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both kinds perform the same check, and the values compared are fixed at construction. A
        // run posted long after creation therefore still tests against the original time, key and
        // tag.
        switch (this.kind) {
            case 0:
                String str = this.key;
                // The dialog stays open only while the check passes. A failing check dismisses it,
                // and nothing else is touched.
                if (!UiUtils.isLoggedInAs(this.time, str, this.tag)) {
                    this.dialog.dismiss();
                    break;
                }
                break;
            default:
                String str2 = this.key;
                if (!UiUtils.isLoggedInAs(this.time, str2, this.tag)) {
                    this.dialog.dismiss();
                    break;
                }
                break;
        }
    }
}
