package servercm;

import com.garvenix.orgss.Server_CM.Activity.Server_Activity_CM;

import f3.RequestExecutor;

import hc.ServerItem;
import hc.SiteScreens;

/**
 * Answer of Server_Activity_CM's probe of a player page: each (link, quality) pair that the
 * config's quality pattern finds there is offered as a server labelled with its quality.
 */
public final class QualityPageCallback implements RequestExecutor.Listener {
    public final Server_Activity_CM activity;
    public final String url;

    public QualityPageCallback(Server_Activity_CM activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onResult(String body) {
        for (String[] quality : Server_Activity_CM.parseQualities(activity, body)) {
            activity.qualityList.add(new ServerItem(quality[0], quality[1], activity.episodeTitle, activity.dramaName, activity.detailUrl, url));
        }
        activity.runOnUiThread(() -> SiteScreens.showServers(activity, activity.videoRecycler, activity.qualityList));
    }

    @Override
    public void onError(Exception e) {
        activity.runOnUiThread(() -> SiteScreens.showServers(activity, activity.videoRecycler, activity.qualityList));
    }
}
