/*
 * Click handler that ties one Library.Item to a LibraryAdapter. Kind 0 always toggles the item's
 * selection through LibraryItemViewHolder.toggleSelection. Kinds 1 and 2 toggle it while the
 * adapter is in selectionMode and otherwise pass the item to onOpen. Any other kind passes it to
 * onAction.
 */
package app.library.ui;

import android.view.View;

import com.garvenix.orgs.data.Library;

public final class LibraryItemClickListener implements android.view.View.OnClickListener {
    // selects which action this instance performs
    public final int kind;
    public final LibraryAdapter holder;
    public final Library.Item item;

    public LibraryItemClickListener(LibraryAdapter libraryAdapter, Library.Item item, int kind) {
        this.kind = kind;
        this.holder = libraryAdapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        LibraryAdapter libraryAdapter;
        Library.Item clickedItem;
        switch (this.kind) {
            case 0:
                LibraryItemViewHolder.toggleSelection(this.holder, this.item);
                return;
            case 1:
                libraryAdapter = this.holder;
                clickedItem = this.item;
                // selectionMode is read at click time, so a listener created before selection mode
                // began still toggles once the mode is on.
                if (libraryAdapter.selectionMode) {
                    LibraryItemViewHolder.toggleSelection(libraryAdapter, clickedItem);
                    return;
                } else {
                    libraryAdapter.onOpen.invoke(clickedItem);
                    return;
                }
            case 2:
                libraryAdapter = this.holder;
                clickedItem = this.item;
                if (libraryAdapter.selectionMode) {
                    LibraryItemViewHolder.toggleSelection(libraryAdapter, clickedItem);
                    return;
                } else {
                    libraryAdapter.onOpen.invoke(clickedItem);
                    return;
                }
            // Kinds 3 and above, and negative kinds, end up here and never consult selectionMode.
            default:
                this.holder.onAction.invoke(this.item);
                return;
        }
    }
}
