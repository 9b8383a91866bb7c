/*
 * One long-click listener class serves four adapters, and kind selects which adapter type target
 * and item are cast to. Every branch returns true, so the long press is always consumed and the
 * view does not also fire an ordinary click.
 */
package app.ui2;

import android.view.View;

import com.garvenix.orgs.data.Library;
import com.garvenix.orgs.data.Library;
import com.garvenix.orgs.data.model.Poster;

import app.download2.DownloadsAdapter;
import app.download.DownloadItem;
import app.library.ui.LibraryAdapter;
import app.library.ui.LibraryItemViewHolder;
import app.library.ui.ProgressAdapter;

public final class LongClickAction implements View.OnLongClickListener {
    public final int kind;
    public final androidx.recyclerview.widget.RecyclerView.Adapter<?> target;
    public final Object item;

    public LongClickAction(androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter, Object obj, int i) {
        this.kind = i;
        this.target = adapter;
        this.item = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // kind must match the adapter passed in. For example, kind 0 with anything other than a
        // PosterGridAdapter fails the cast with a ClassCastException.
        switch (this.kind) {
            case 0:
                ((PosterGridAdapter) this.target).longClickHandler.invoke((Poster) this.item);
                return true;
            case 1:
                DownloadsAdapter downloadsAdapter = (DownloadsAdapter) this.target;
                // While the downloads adapter is in select mode, the long press does nothing but
                // is still consumed.
                if (!downloadsAdapter.selectMode) {
                    downloadsAdapter.quinaryListener.invoke((DownloadItem) this.item);
                }
                return true;
            case 2:
                ProgressAdapter progressAdapter = (ProgressAdapter) this.target;
                // The same rule applies to the progress adapter: in selection mode the long press
                // is swallowed without calling onItemLongClick.
                if (!progressAdapter.selectionMode) {
                    progressAdapter.onItemLongClick.invoke((Library.Progress) this.item);
                }
                return true;
            default:
                // Any kind other than 0 to 2 lands here. The long press first turns selection mode
                // on and then toggles this item, so a single long press both enters the mode and
                // changes the item's selection.
                LibraryAdapter libraryAdapter = (LibraryAdapter) this.target;
                libraryAdapter.selectionMode = true;
                LibraryItemViewHolder.toggleSelection(libraryAdapter, (Library.Item) this.item);
                return true;
        }
    }
}
