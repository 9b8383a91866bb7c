package fc;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hc.EpisodeItem;

import java.util.List;

import storage.StoreHelper;

/**
 * Episode rows of a site. A tap opens the site's server screen with the extras it reads: eps
 * (the episode label), name (the title), detailUrl (the episode's page) and image (and what
 * Server_Activity_MO reads besides); the title goes to the watch history.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    public final Activity activity;
    public final List<EpisodeItem> items;
    public final Class<?> serverActivity;

    public EpisodeAdapter(Activity activity, List<EpisodeItem> items, Class<?> serverActivity) {
        this.activity = activity;
        this.items = items;
        this.serverActivity = serverActivity;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView label;

        public Holder(TextView label) {
            super(label);
            this.label = label;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(parent.getContext());
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(label);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EpisodeItem item = items.get(position);
        holder.label.setText(item.title);
        holder.itemView.setOnClickListener(v -> open(item));
    }

    public final void open(EpisodeItem item) {
        // The title whose episode is opened goes to the watch history (kind 6) that
        // History_Activity lists: the name, image, info page and type the episode screen was
        // opened with, under its site's key.
        Intent screen = activity.getIntent();
        String site = activity.getClass().getSimpleName();
        String type = screen.getStringExtra("type");
        // The info page is the title's page (finalPage_url) where the info screen handed it on.
        new StoreHelper(activity, StoreHelper.HISTORY).add(screen.getStringExtra("title"), screen.getStringExtra("image"),
                screen.hasExtra("finalPage_url") ? screen.getStringExtra("finalPage_url") : screen.getStringExtra("detailUrl"), (type != null ? type : "1") + "|" + adapters.GridSpanHandler.key(site.substring(site.lastIndexOf('_') + 1)));
        Intent intent = new Intent(activity, serverActivity);
        if (activity instanceof com.garvenix.orgss.Server_MO.Activity.Episeod_Activity_MO) {
            // MO's server screen takes the episode screen's request keys and check modes, and
            // reads the episode's page under "str".
            intent.putExtras(activity.getIntent());
            intent.putExtra("str", item.url);
        }
        intent.putExtra("eps", item.title);
        intent.putExtra("name", item.name);
        intent.putExtra("detailUrl", item.url);
        intent.putExtra("image", item.image);
        if (item instanceof responses.EpisodeResponseListener.Episode) {
            // --- po ---: the episode's server pages (video, video1 ... video5).
            intent.putExtras(((responses.EpisodeResponseListener.Episode) item).videos);
        }
        if (item instanceof models.EpisodeItem) {
            intent.putExtra("watch_link", ((models.EpisodeItem) item).watchLink);
        }
        if (item instanceof model.EpisodeItem && ((model.EpisodeItem) item).jsonSource != null) {
            intent.putExtra("JsonSource", ((model.EpisodeItem) item).jsonSource);
        }
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
