package f8;

import com.garvenix.orgss.Server_PM.Activity.Info_Activity_PM;

import android.app.Activity;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_HB.Activity.Info_Activity_HB;

import hc.SiteHttp;
import hc.SiteScreens;

/**
 * Loads a site's title page once the site's home address is known: the info screen (any site's
 * Info_Activity) fills its layout from the page at its detailUrl extra; a failed load shows the
 * retry row. Info_Activity_BN keeps the home address it is given; Info_Activity_HB keeps a copy of
 * the page (cached_response.txt) for its episode screen's seasons.
 */
public final class HomeDataTask implements Runnable {
    public final Activity owner;
    public final int type;
    public final String value;

    public HomeDataTask(Activity owner, int type, String value) {
        this.owner = owner;
        this.type = type;
        this.value = value;
    }

    public HomeDataTask(Activity owner, String value, int type) {
        this(owner, type, value);
    }

    @Override
    public void run() {
        Activity info = owner;
        if (info instanceof Info_Activity_BN) {
            ((Info_Activity_BN) info).home = value;
        }
        String url = info.getIntent().getStringExtra("detailUrl");
        String type = info.getIntent().getStringExtra("type");
        new Thread(() -> {
            try {
                String html = SiteHttp.get(url, null);
                if (info instanceof Info_Activity_HB || info instanceof Info_Activity_PM || info instanceof com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS) {
                    // The episode screen reads its seasons from this copy of the page.
                    String copy = info instanceof Info_Activity_PM ? "cached_response_pm.txt"
                            : info instanceof com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS ? "cached_response_fs.txt" : "cached_response.txt";
                    try (java.io.FileOutputStream out = info.openFileOutput(copy, android.content.Context.MODE_PRIVATE)) {
                        out.write(html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                if (info instanceof com.garvenix.orgss.Server_PO.Activity.Info_Activity_PO) {
                    // --- po ---: the episode screen reads the title's seasons (the JSON list the page
                    // carries in its script.seasons) from this copy.
                    String seasons = hc.SitePages.parse(html, url).select("script.seasons").html();
                    try (java.io.FileOutputStream out = info.openFileOutput("cached_response_po.txt", android.content.Context.MODE_PRIVATE)) {
                        out.write(seasons.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                info.runOnUiThread(() -> SiteScreens.showInfo(info, html, url, info.getIntent().getStringExtra("mainUrl"), type));
            } catch (Exception e) {
                info.runOnUiThread(() -> {
                    info.findViewById(R.id.prg_info).setVisibility(android.view.View.GONE);
                    SiteScreens.showRetry(info, R.id.textView_home_info, R.id.retry_button_info);
                });
            }
        }).start();
    }
}
