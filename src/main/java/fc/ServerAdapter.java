/*
 * Rows are plain padded TextViews that reuse EpisodeAdapter.Holder. Each bind sets the server's
 * label and a click that calls play. play starts VideoPlayerActivity with the tapped ServerItem's
 * url, name, episode and referer. Unlike the grid and episode adapters, it copies none of the
 * current screen's extras, so the player receives only these four values.
 */
package fc;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;

import hc.ServerItem;

import java.util.List;

/**
 * Server rows of a site's server screen. A tap plays the link in VideoPlayerActivity with the
 * extras it reads: uri, name, eps and referer.
 */
public class ServerAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    /** The older app's player screen. */
    public static final String PLAYER = "com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity";

    public final Activity activity;
    public final List<ServerItem> items;

    public ServerAdapter(Activity activity, List<ServerItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public EpisodeAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(parent.getContext());
        // The padding is 12 dp converted to pixels and truncated, e.g. 12 * 3.0 = 36 px on a
        // density-3 screen.
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new EpisodeAdapter.Holder(label);
    }

    @Override
    public void onBindViewHolder(EpisodeAdapter.Holder holder, int position) {
        ServerItem item = items.get(position);
        holder.label.setText(item.label);
        // The listener is reattached on every bind because holders are recycled, so a tap plays
        // the item now at this position.
        holder.itemView.setOnClickListener(v -> play(item));
    }

    public final void play(ServerItem item) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("uri", item.url);
        intent.putExtra("name", item.name);
        intent.putExtra("eps", item.episode);
        intent.putExtra("referer", item.referer);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
