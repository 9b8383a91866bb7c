package app.download2;

import android.widget.LinearLayout;

import app.databinding.DownloadGroupBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class ButtonHolder extends RecyclerView.ViewHolder {
    public final DownloadGroupBinding binding;
    public final DownloadsAdapter owner;

    public ButtonHolder(DownloadsAdapter downloadsAdapter, DownloadGroupBinding channelBinding) {
        super((LinearLayout) channelBinding.root);
        this.owner = downloadsAdapter;
        this.binding = channelBinding;
    }
}
