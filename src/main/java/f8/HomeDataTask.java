package f8;

import android.app.Activity;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;

import hc.SiteHttp;
import hc.SiteScreens;

/**
 * Loads a site's title page once the site's home address is known: the info screen (any site's
 * Info_Activity) fills its layout from the page at its detailUrl extra; a failed load shows the
 * retry row. Info_Activity_BN keeps the home address it is given.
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
