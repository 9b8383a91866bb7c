/*
 * Keeps the autoplay row in step with a toggle. Each check change first updates the row through
 * UiUtils, then passes the new boxed value to the callback.
 */
package app.ui2;

import android.content.Context;
import android.widget.CompoundButton;

import app.databinding.ReportViewBinding;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final kotlin.jvm.functions.Function1 callback;
    public final Context context;
    public final ReportViewBinding state;

    public CheckChangeListener(kotlin.jvm.functions.Function1 function1, ReportViewBinding reportViewBinding, Context context) {
        this.callback = function1;
        this.state = reportViewBinding;
        this.context = context;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The row is updated before the callback runs, so anything the callback reads from this
        // binding already reflects the new checked state.
        UiUtils.updateAutoplayRow(this.state, this.context, z);
        this.callback.invoke(Boolean.valueOf(z));
    }
}
