package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvenix.orgss.R;

import fc.EpisodeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.FavoriteItem;

import storage.StoreHelper;

/**
 * Grid of the older app's stored titles (kind 19: the favorites). A tap opens the title on its
 * site's info screen; a long press takes it off the store and the grid.
 */
public class GridSpanHandler extends RecyclerView.Adapter<fc.GridSpanHandler.Holder> {
    /** The site folder (Server_XX) of each site key the info screens store titles under. */
    public static final Map<String, String> SITES = new HashMap<>();

    static {
        String[] pairs = {"arabictoons", "BN", "witcher", "BO", "coolcima", "CM", "dramaslayer", "DS",
                "aflaam", "FO", "fasel", "FS", "ifushaar", "FH", "animhq", "HB", "anime3rb", "MP", "topcinema", "PM",
                "appsanime", "PO", "animeslayer", "SA", "wecima", "SM", "weyak", "YO", "movizhome", "ZO",
                "eisk", "SV", "timemovies", "MO", "serverjo", "JO", "sampleapp", "SO", "dramaworld", "RO"};
        for (int i = 0; i < pairs.length; i += 2) {
            SITES.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The key the info screens of a site folder (Server_XX) store titles under, or null. */
    public static String key(String folder) {
        for (Map.Entry<String, String> site : SITES.entrySet()) {
            if (site.getValue().equals(folder)) {
                return site.getKey();
            }
        }
        return null;
    }

    public final int kind;
    public final Activity activity;
    public final List<FavoriteItem> items;

    public GridSpanHandler(int kind, Activity activity, List<FavoriteItem> items) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    /** The store the grid's titles are kept in. */
    public StoreHelper store() {
        return new StoreHelper(activity, StoreHelper.FAVORITES);
    }

    @Override
    public fc.GridSpanHandler.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new fc.GridSpanHandler(activity, null, null, null).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(fc.GridSpanHandler.Holder holder, int position) {
        FavoriteItem item = items.get(position);
        holder.title.setText(item.name);
        Glide.with(activity).load(item.image).into(holder.image);
        holder.itemView.setOnClickListener(v -> open(item));
        holder.itemView.setOnLongClickListener(v -> {
            store().remove(item.url);
            int at = items.indexOf(item);
            items.remove(at);
            notifyItemRemoved(at);
            if (items.isEmpty()) {
                // The last title is gone: the page's empty text (the watch list's empty_list, the
                // favorites' text_oprea), which its screen only shows when it opens empty, shows now.
                View page = (View) v.getParent().getParent();
                for (int id : new int[]{R.id.empty_list, R.id.text_oprea}) {
                    View empty = page.findViewById(id);
                    if (empty != null) {
                        empty.setVisibility(View.VISIBLE);
                    }
                }
            }
            return true;
        });
    }

    /** Opens the title on the info screen of its site; a title of an unknown site stays shut. */
    public final void open(FavoriteItem item) {
        String site = SITES.get(item.site());
        if (site == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, "com.garvenix.orgss.Server_" + site + ".Activity.Info_Activity_" + site);
        intent.putExtra("title", item.name);
        intent.putExtra("image", item.image);
        intent.putExtra("detailUrl", item.url);
        intent.putExtra("type", item.zid.contains("|") ? item.zid.substring(0, item.zid.indexOf('|')) : "1");
        if (kind == 19) {
            // The info screens read back what their list menu stored (type first, RO's and SO's
            // year, episodes, story and genres after it) under "info".
            intent.putExtra("info", item.zid);
        }
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
