/*
 * Cards are built in code, with no layout file: a vertical LinearLayout holding a cropped image
 * and a title of at most two centred lines. Binding fills them from the TitleItem at that
 * position, lets Glide load the image address into the view, and attaches a click that calls open.
 * open starts from a copy of the grid screen's own intent extras and then writes the tapped
 * title's fields over it. The info screen therefore gets both the site keys the grid was opened
 * with and the title's own values. The list is kept as given, and its size is the row count.
 */
package fc;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import hc.TitleItem;

import java.util.List;

/**
 * Grid of title cards for a site's category and search screens. A tap opens the site's info
 * screen with the extras it reads: title, image, detailUrl, type and mainUrl.
 */
public class GridSpanHandler extends RecyclerView.Adapter<GridSpanHandler.Holder> {
    public final Activity activity;
    public final List<TitleItem> items;
    public final Class<?> infoActivity;
    public final String mainUrl;

    public GridSpanHandler(Activity activity, List<TitleItem> items, Class<?> infoActivity, String mainUrl) {
        this.activity = activity;
        this.items = items;
        this.infoActivity = infoActivity;
        this.mainUrl = mainUrl;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;

        public Holder(LinearLayout card, ImageView image, TextView title) {
            super(card);
            this.image = image;
            this.title = title;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(parent.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        float density = parent.getResources().getDisplayMetrics().density;
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image height is in pixels: 150 times the screen density, e.g. 150 * 2.0 = 300 px on
        // a density-2 screen, with the int cast dropping any fraction.
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (150 * density)));
        TextView title = new TextView(parent.getContext());
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        card.addView(title);
        return new Holder(card, image, title);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TitleItem item = items.get(position);
        holder.title.setText(item.title);
        Glide.with(activity).load(item.image).into(holder.image);
        // The listener is set again on every bind because holders are recycled. It captures this
        // position's item, so a reused card opens the title it now shows.
        holder.itemView.setOnClickListener(v -> open(item));
    }

    public final void open(TitleItem item) {
        Intent intent = new Intent(activity, infoActivity);
        // The screens after the grid send the grid's site keys on (MO's request keys and check
        // modes, the episode screens' site paths, YO's referer).
        intent.putExtras(activity.getIntent());
        // These are put after the copied extras, so they replace any title, image, detailUrl, type
        // or mainUrl inherited from the grid screen's intent.
        intent.putExtra("title", item.title);
        intent.putExtra("image", item.image);
        intent.putExtra("detailUrl", item.link);
        intent.putExtra("type", item.type);
        // mainUrl comes from the constructor, not from the item, so every card in one grid sends
        // the same site address.
        intent.putExtra("mainUrl", mainUrl);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
