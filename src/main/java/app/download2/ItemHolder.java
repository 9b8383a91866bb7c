/*
 * View holder for a download row that keeps its adapter and gathers the binding's views into one
 * ItemViews.
 */
package app.download2;

import android.widget.LinearLayout;

import app.databinding.ActionPanelBinding;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemHolder extends RecyclerView.ViewHolder {
    public final DownloadsAdapter owner;
    public final ItemViews views;

    public ItemHolder(DownloadsAdapter downloadsAdapter, ActionPanelBinding actionPanelBinding) {
        super(actionPanelBinding.root);
        this.owner = downloadsAdapter;
        LinearLayout linearLayout = actionPanelBinding.root;
        // Argument order matters to ItemViews: after the action row, the buttons go primary, then
        // tertiary, then secondary.
        this.views = new ItemViews(linearLayout, actionPanelBinding.posterImage, actionPanelBinding.footerText, actionPanelBinding.titleText, actionPanelBinding.subtitleText, actionPanelBinding.descriptionText, actionPanelBinding.progressBar, actionPanelBinding.icon, actionPanelBinding.actionRow, actionPanelBinding.primaryButton, actionPanelBinding.tertiaryButton, actionPanelBinding.secondaryButton);
    }
}
