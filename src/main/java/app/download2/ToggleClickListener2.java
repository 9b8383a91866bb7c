/*
 * Click handler for a group row that either flips the group's checked state through the adapter's
 * groupToggle dispatcher or opens the group through onItemClick.
 */
package app.download2;

import android.view.View;

import app.diagnostics.DispatchLambda;

import java.util.List;

public final class ToggleClickListener2 implements View.OnClickListener {
    public final boolean checked;
    public final List items;
    public final Group item;
    public final DownloadsAdapter owner;
    public final int kind;

    public ToggleClickListener2(DownloadsAdapter downloadsAdapter, Group group, List list, boolean checked, int kind) {
        this.kind = kind;
        this.owner = downloadsAdapter;
        this.item = group;
        this.items = list;
        this.checked = checked;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 always toggles. Other kinds toggle only while the adapter is in select mode, and
        // otherwise hand the group's key to onItemClick.
        switch (this.kind) {
            case 0:
                Group group = this.item;
                // The dispatcher gets the new state, which is the inverse of the state captured
                // when the listener was built, along with the group key and its item list. For
                // example, a row built as checked sends false.
                boolean newChecked = !this.checked;
                List list = this.items;
                DispatchLambda dispatcher = this.owner.groupToggle;
                // With no dispatcher set, a toggle click does nothing.
                if (dispatcher != null) {
                    dispatcher.invoke(group.key, list, Boolean.valueOf(newChecked));
                }
                break;
            default:
                if (this.owner.selectMode) {
                    Group group2 = this.item;
                    boolean newChecked2 = !this.checked;
                    List list2 = this.items;
                    DispatchLambda dispatcher2 = this.owner.groupToggle;
                    if (dispatcher2 != null) {
                        dispatcher2.invoke(group2.key, list2, Boolean.valueOf(newChecked2));
                    }
                } else {
                    this.owner.onItemClick.invoke("group", this.item.key);
                }
                break;
        }
    }
}
