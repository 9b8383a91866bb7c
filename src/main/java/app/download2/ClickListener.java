/*
 * Click handler for one download item; its kind, fixed at construction, picks which adapter action
 * the click triggers.
 */
package app.download2;

import android.view.View;

import app.download.DownloadItem;

public final class ClickListener implements View.OnClickListener {
    public final DownloadItem item;
    public final DownloadsAdapter owner;
    public final int kind;

    public ClickListener(DownloadsAdapter downloadsAdapter, DownloadItem downloadItem, int i) {
        this.kind = i;
        this.owner = downloadsAdapter;
        this.item = downloadItem;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 toggles selection, keyed by the item's autoStart value. Kind 1 calls the
        // secondary listener, kind 2 the quaternary listener, and any other kind the tertiary
        // listener, each with the item.
        switch (this.kind) {
            case 0:
                this.owner.toggleSelection(this.item.getAutoStart());
                break;
            case 1:
                this.owner.secondaryListener.invoke(this.item);
                break;
            case 2:
                this.owner.quaternaryListener.invoke(this.item);
                break;
            default:
                this.owner.tertiaryListener.invoke(this.item);
                break;
        }
    }
}
