package servercm;

import com.garvenix.orgss.Server_CM.Activity.Server_Activity_CM;

import f3.RequestExecutor;

import hc.ServerItem;
import hc.SitePages;
import hc.SiteScreens;

/**
 * Answer of Server_Activity_CM's probe of one server page: each source on that page is offered as
 * a server, sent with the probed page as its referer.
 */
public final class UrlResponseCallback implements RequestExecutor.Listener {
    public final Server_Activity_CM activity;
    public final int type;
    public final String url;

    public UrlResponseCallback(Server_Activity_CM activity, int type, String url) {
        this.activity = activity;
        this.type = type;
        this.url = url;
    }

    @Override
    public void onResult(String body) {
        for (String link : SitePages.sources(body, url)) {
            activity.qualityList.add(new ServerItem(link, "سيرفر : " + (activity.qualityList.size() + 1), activity.episodeTitle, activity.dramaName, activity.detailUrl, url));
        }
        activity.runOnUiThread(() -> SiteScreens.showServers(activity, activity.videoRecycler, activity.qualityList));
    }

    @Override
    public void onError(Exception e) {
        activity.runOnUiThread(() -> SiteScreens.showServers(activity, activity.videoRecycler, activity.qualityList));
    }
}
