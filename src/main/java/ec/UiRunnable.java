/*
 * run picks a branch by the owner's class, then by type. For most server screens, one type value
 * lists the servers already collected in the screen's fields through SiteScreens.showServers, and
 * every other value starts that screen's load. The listing value is 2, except for
 * Server_Activity_SA and Server_Activity_FS, where it is 0, so a caller must pass the number that
 * screen expects. Server_Activity_MO and Server_Activity_YO reach neither showServers nor a load
 * entry here, and Episeod_Activity_FH ignores type. Each branch changes views, so the runnable
 * belongs on the UI thread, for example through runOnUiThread.
 */
package ec;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import android.app.Activity;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_FH.Activity.Episeod_Activity_FH;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;

import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;

import com.garvenix.orgss.R;

import hc.SiteScreens;

/**
 * UI steps of the site screens (Episeod_Activity_FH: its one entry is listed). Server screens: 2: the servers found are listed; any other step means the
 * settings are in, so the load starts (Server_Activity_YO, which cannot watch the network, offers
 * its retry row instead).
 */
public final class UiRunnable implements Runnable {
    public final Activity owner;
    public final int type;

    /**
     * type is read only in run, and its meaning differs by owner class, as each branch shows.
     */
    public UiRunnable(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        // An owner of none of these classes falls through every branch, and nothing happens.
        if (owner instanceof Server_Activity_PM) {
            Server_Activity_PM activity = (Server_Activity_PM) owner;
            // For Server_Activity_PM, type 2 passes serverList and servers to showServers. Type 0
            // or 1 calls loadServerJson instead.
            if (type == 2) {
                SiteScreens.showServers(activity, activity.serverList, activity.servers);
            } else {
                Server_Activity_PM.loadServerJson(activity);
            }
        } else if (owner instanceof Server_Activity_MP) {
            Server_Activity_MP activity = (Server_Activity_MP) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.recyclerView, activity.parsedArrayList);
            } else {
                Server_Activity_MP.loadServers(activity);
            }
        } else if (owner instanceof Server_Activity_BN) {
            Server_Activity_BN activity = (Server_Activity_BN) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.videoList, activity.serverItems);
            } else {
                Server_Activity_BN.startLoading(activity);
            }
        } else if (owner instanceof Server_Activity_HB) {
            Server_Activity_HB activity = (Server_Activity_HB) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.videoList, activity.videoItems);
            } else {
                Server_Activity_HB.loadServers(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO) {
            com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO activity = (com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO) owner;
            // Here type selects between two end states rather than between listing and loading: 0
            // means no address, and any other value means the network cannot be watched.
            if (type == 0) {
                // No address to read: the "none" text shows.
                activity.progressBar.setVisibility(android.view.View.GONE);
                activity.findViewById(R.id.text_not).setVisibility(android.view.View.VISIBLE);
            } else {
                // The network cannot be watched: the retry row lets the user load when it is back.
                owner.findViewById(R.id.progressBar_video).setVisibility(android.view.View.GONE);
                // Server_Activity_MO has its own showRetry, whereas Server_Activity_YO below uses
                // the shared SiteScreens.showRetry with explicit row and button ids.
                com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO.showRetry(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) {
            com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO activity = (com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.videoList, activity.loadedItems);
            } else {
                com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO.loadServerList(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) {
            com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA activity = (com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) owner;
            // Server_Activity_SA lists on type 0, so a type of 2 would start another load instead
            // of listing.
            if (type == 0) {
                SiteScreens.showServers(activity, activity.videoRecycler, activity.linkList);
            } else {
                com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA.loadServerList(activity);
            }
        } else if (owner instanceof Server_Activity_YO) {
            // The network cannot be watched: the retry row lets the user load when it is back.
            owner.findViewById(R.id.progressBar_video).setVisibility(android.view.View.GONE);
            // type is not read here: every step for this screen shows the retry row.
            SiteScreens.showRetry(owner, R.id.linear_check, R.id.retry_button);
        } else if (owner instanceof Server_Activity_FO) {
            Server_Activity_FO activity = (Server_Activity_FO) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.recyclerView, activity.items);
            } else {
                Server_Activity_FO.loadServers(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) {
            com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH activity = (com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.videoList, activity.loadedItems);
            } else {
                // Server_Activity_FH starts loading through an instance method, as ClickAction's
                // retry also does.
                activity.showLoading();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS activity = (com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) owner;
            // Like Server_Activity_SA, this screen lists on type 0 and loads on any other value.
            if (type == 0) {
                SiteScreens.showServers(activity, activity.videoList, activity.loadedItems);
            } else {
                com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS.loadServers(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV activity = (com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.recyclerView, activity.servers);
            } else {
                com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV.loadServerList(activity);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) {
            // --- po ---: 2 lists the servers found; any other step (re)reads the episode's server pages.
            com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO activity = (com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) owner;
            if (type == 2) {
                SiteScreens.showServers(activity, activity.recyclerView, activity.items);
            } else {
                // The six page fields are taken in this order, so each label ends in the field's
                // position plus one: video gets 1, video3 gets 4 and video5 gets 6.
                String[] pages = {activity.video, activity.video1, activity.video2, activity.video3, activity.video4, activity.video5};
                boolean any = false;
                for (int i = 0; i < pages.length; i++) {
                    // any becomes true as soon as one field is non-null. fetchVideo is called for
                    // all six positions, null ones included.
                    any |= pages[i] != null;
                    activity.fetchVideo(pages[i], "سيرفر : " + (i + 1), activity.eps);
                }
                // This branch lists the current items itself only when every page field is null.
                if (!any) {
                    SiteScreens.showServers(activity, activity.recyclerView, activity.items);
                }
            }
        } else if (owner instanceof Episeod_Activity_FH) {
            // The title's one entry, made from the extras, is listed.
            Episeod_Activity_FH activity = (Episeod_Activity_FH) owner;
            // The adapter that SiteScreens.showEpisodes returns is kept in episodeAdapter,
            // replacing any earlier one.
            activity.episodeAdapter = SiteScreens.showEpisodes(activity, activity.recyclerView, activity.layoutManager, activity.episodes);
        }
    }
}
