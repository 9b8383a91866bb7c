package app.download2;

import android.widget.LinearLayout;

import binding.ChannelBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class ButtonHolder extends RecyclerView.ViewHolder {
    public final ChannelBinding binding;
    public final DownloadsAdapter owner;

    public ButtonHolder(DownloadsAdapter downloadsAdapter, ChannelBinding channelBinding) {
        super((LinearLayout) channelBinding.root);
        this.owner = downloadsAdapter;
        this.binding = channelBinding;
    }
}
