package hc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvenix.orgss.R;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fc.EpisodeAdapter;
import fc.GridSpanHandler;
import fc.ServerAdapter;

import java.util.List;

import org.jsoup.nodes.Document;

/**
 * What the site screens share beyond their own fields: the sibling screens of a site (named
 * Info_Activity_XX, Episeod_Activity_XX, Server_Activity_XX in package Server_XX.Activity) and
 * the filling of the info layout from a title's page.
 */
public final class SiteScreens {
    private SiteScreens() {
    }

    /** The info screens whose episode screens read the title's path below the site's address. */
    public static final java.util.Set<String> BELOW_ADDRESS = java.util.Set.of("Info_Activity_MO", "Info_Activity_RO", "Info_Activity_SO", "Info_Activity_YO");

    /** The site's screen of the given kind ("Info_Activity", "Episeod_Activity", ...). */
    public static Class<?> screen(Activity activity, String kind) {
        String name = activity.getClass().getName();
        String site = name.substring(name.lastIndexOf('_') + 1);
        try {
            return Class.forName(activity.getClass().getPackage().getName() + "." + kind + "_" + site);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills activity_info from the page: story, category, rate, date and time; shows the views the
     * screen hid while loading, and wires the episodes button to the site's episode screen.
     */
    public static void showInfo(Activity activity, String html, String pageUrl, String mainUrl, String type) {
        Document doc = SitePages.parse(html, pageUrl);
        ((TextView) activity.findViewById(R.id.story)).setText(SitePages.text(doc, ".story"));
        ((TextView) activity.findViewById(R.id.cattxt)).setText(SitePages.text(doc, ".category"));
        ((TextView) activity.findViewById(R.id.movieRateTxt)).setText(SitePages.text(doc, ".rate"));
        ((TextView) activity.findViewById(R.id.movieDateTxt)).setText(SitePages.text(doc, ".date"));
        ((TextView) activity.findViewById(R.id.movieTimeTxt)).setText(SitePages.text(doc, ".time"));
        int[] shown = {R.id.card_story, R.id.posterNormalImg, R.id.movieNameTxt, R.id.cattxt, R.id.movieRateTxt,
                R.id.movieDateTxt, R.id.movieTimeTxt, R.id.eps_btn, R.id.story, R.id.name_story, R.id.constrain_Eps,
                R.id.backImg, R.id.favImg, R.id.list_menu};
        for (int id : shown) {
            View v = activity.findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
        activity.findViewById(R.id.prg_info).setVisibility(View.GONE);
        activity.findViewById(R.id.eps_btn).setOnClickListener(v -> {
            Intent intent = new Intent(activity, screen(activity, "Episeod_Activity"));
            intent.putExtras(activity.getIntent());
            // MO's, RO's, SO's and YO's episode screens ask mainUrl + their site's path + detailUrl:
            // they take the title's path below the site's address. JO's reads the title's page as
            // finalPage_url.
            boolean below = BELOW_ADDRESS.contains(activity.getClass().getSimpleName()) && mainUrl != null && pageUrl.startsWith(mainUrl);
            intent.putExtra("detailUrl", below ? pageUrl.substring(mainUrl.length()) : pageUrl);
            intent.putExtra("finalPage_url", pageUrl);
            intent.putExtra("mainUrl", mainUrl);
            intent.putExtra("type", type);
            if (activity instanceof com.garvenix.orgss.Server_CM.Activity.Info_Activity_CM) {
                // CM's episode screen: a film (its category names one, فيلم) is one entry, its watch page; a
                // series' episodes come from the title page's own list (check_eps_cm 1, data_eps_cm), the
                // watch page it links (2) or else the title's /watch/ (3).
                org.jsoup.nodes.Element episodes = doc.selectFirst(".episodes"), watch = doc.selectFirst("a.watch[href]");
                intent.putExtra("getstate", SitePages.text(doc, ".category"));
                intent.putExtra("url_watch", watch != null ? watch.absUrl("href") : pageUrl + "/watch/");
                intent.putExtra("data_eps_cm", episodes != null ? episodes.outerHtml() : null);
                intent.putExtra("check_eps_cm", episodes != null ? "1" : watch != null ? "2" : "3");
            }
            activity.startActivity(intent);
        });
    }

    /** Lists the servers found on a server screen; the "none" text shows while there are none. */
    public static void showServers(Activity activity, RecyclerView list, List items) {
        activity.findViewById(R.id.progressBar_video).setVisibility(View.GONE);
        activity.findViewById(R.id.text_not).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (list.getLayoutManager() == null) {
            list.setLayoutManager(new LinearLayoutManager(activity));
        }
        list.setAdapter(new ServerAdapter(activity, items));
    }

    /**
     * Adds a page of cards to a grid screen and shows them, making the grid's adapter on the first
     * page; the adapter in use is returned.
     */
    public static GridSpanHandler showCards(Activity activity, RecyclerView list, RecyclerView.LayoutManager manager, List items, List<TitleItem> cards, String mainUrl) {
        for (int id : new int[]{R.id.progressBar, R.id.progressBar2, R.id.prog_search}) {
            View v = activity.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        items.addAll(cards);
        if (list.getAdapter() instanceof GridSpanHandler) {
            list.getAdapter().notifyDataSetChanged();
            return (GridSpanHandler) list.getAdapter();
        }
        GridSpanHandler adapter = new GridSpanHandler(activity, items, screen(activity, "Info_Activity"), mainUrl);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        return adapter;
    }

    /** Shows a screen's episodes, or its "none" text when there are none. */
    public static EpisodeAdapter showEpisodes(Activity activity, RecyclerView list, RecyclerView.LayoutManager manager, List items) {
        activity.findViewById(R.id.progressBar2).setVisibility(View.GONE);
        activity.findViewById(R.id.text_not_eps).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        EpisodeAdapter adapter = new EpisodeAdapter(activity, items, screen(activity, "Server_Activity"));
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        return adapter;
    }

    /**
     * Reads a search page on a background thread and shows its cards in the search grid (from
     * the first card: earlier results are dropped), or says that it found nothing; a failed read
     * shows the screen's offline text.
     */
    public static void search(core.BaseActivity activity, String url, String referer, List results,
                              RecyclerView.LayoutManager manager, java.util.function.Consumer<GridSpanHandler> adapterSet) {
        activity.progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                List<TitleItem> cards = SitePages.cards(SiteHttp.get(url, referer), url);
                activity.runOnUiThread(() -> {
                    results.clear();
                    activity.recyclerView.setAdapter(null);
                    adapterSet.accept(showCards(activity, activity.recyclerView, manager, results, cards, activity.getIntent().getStringExtra("mainUrl")));
                    // A search that finds nothing says so.
                    TextView none = activity.findViewById(R.id.text_oprea);
                    none.setText(R.string.older_search_none);
                    none.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                activity.runOnUiThread(activity::showNoInternet);
            }
        }).start();
    }

    /** Shows the retry row of a screen; its button rebuilds the screen. */
    public static void showRetry(Activity activity, int rowId, int buttonId) {
        View row = activity.findViewById(rowId);
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
        View button = activity.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(v -> activity.recreate());
        }
    }
}
