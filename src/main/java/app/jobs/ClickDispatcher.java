/*
 * One listener class serves four click sources. kind decides how target is cast, so a target of
 * the wrong type for its kind throws ClassCastException at click time.
 */
package app.jobs;

import app.ui.ControlView;
import app.ui.SourceAdapter;
import app.ui2.ActionCallback;
import app.ui2.ChipAdapter;
import app.voice.ArtDialog;

import android.view.View;

import com.garvenix.orgs.ui.MainActivity;

/** Click listener that passes a fixed item index on to one of several targets, chosen by kind. */
public final class ClickDispatcher implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final int kind;

    public ClickDispatcher(int index, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        final int idx = index;
        Object t = target;
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) t;
                a.selectTab(idx);
                break;
            }
            case 1: {
                SourceAdapter g = (SourceAdapter) t;
                int sel = g.getSelectedPosition();
                ControlView dlg = (ControlView) g.getHostOrLabels();
                // ControlView.b receives the speed at values[idx] only when idx differs from the
                // selected row; the dialog is dismissed either way. For example, idx 2 with 2 selected only dismisses.
                if (idx != sel) ControlView.b(dlg, ((float[]) g.getValuesOrSources())[idx]);
                dlg.R.dismiss();
                break;
            }
            case 2: {
                ArtDialog dlg = (ArtDialog) t;
                // pendingClose makes the callback fire at most once per dialog. A second tap sees
                // true and does nothing.
                if (!dlg.pendingClose) {
                    dlg.pendingClose = true;
                    Integer value = idx;
                    dlg.callback.invoke(value);
                }
                break;
            }
            default: {
                ChipAdapter g = (ChipAdapter) t;
                ((ActionCallback) g.getExtra()).invoke(idx);
                break;
            }
        }
    }
}
