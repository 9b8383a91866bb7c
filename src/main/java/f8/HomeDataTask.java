package f8;

import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;

import hc.SiteHttp;
import hc.SiteScreens;

/**
 * Loads a site's title page once the site's home address is known. 10: Info_Activity_BN, which
 * keeps the home address and fills its info layout from the page at its detailUrl; a failed load
 * shows the retry row.
 */
public final class HomeDataTask implements Runnable {
    public final Object owner;
    public final int type;
    public final String value;

    public HomeDataTask(Object owner, int type, String value) {
        this.owner = owner;
        this.type = type;
        this.value = value;
    }

    public HomeDataTask(Object owner, String value, int type) {
        this(owner, type, value);
    }

    @Override
    public void run() {
        Info_Activity_BN info = (Info_Activity_BN) owner;
        info.home = value;
        new Thread(() -> {
            try {
                String html = SiteHttp.get(info.urlpost, null);
                info.runOnUiThread(() -> SiteScreens.showInfo(info, html, info.urlpost, info.getIntent().getStringExtra("mainUrl"), info.type));
            } catch (Exception e) {
                info.runOnUiThread(() -> Info_Activity_BN.showContent(info));
            }
        }).start();
    }
}
