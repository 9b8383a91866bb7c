/*
 * Picks one UI step by the owner's runtime class and runs it on the calling thread. For an episode
 * screen, it passes that screen's list view, layout manager and loaded episode list to
 * SiteScreens.showEpisodes and stores the adapter it returns in the screen's own adapter field. MP
 * and PM also hide their loading indicator first. For the CM, SV, SA and BN info screens, it
 * builds a HomeDataTask from the owner, type and that screen's address field, then runs it.
 */
package androidx.activity;

import com.garvenix.orgss.Server_PM.Activity.Episeod_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Episeod_Activity_MP;

import android.app.Activity;

import com.garvenix.orgss.Server_BN.Activity.Episeod_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;

import com.garvenix.orgss.Server_YO.Activity.Episeod_Activity_YO;

import com.garvenix.orgss.Server_ZO.Activity.Episeod_Activity_ZO;

import com.garvenix.orgss.Server_CM.Activity.Episeod_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.Info_Activity_CM;

import com.garvenix.orgss.Server_HB.Activity.Episeod_Activity_HB;

import f8.HomeDataTask;

import hc.SiteScreens;

/**
 * UI steps of the site screens: an episode screen shows its loaded episodes (or the "none" text);
 * Info_Activity_BN loads its title page once the config has set its home address.
 */
public final class h_2 implements Runnable {
    public final Activity owner;
    /**
     * Only the HomeDataTask arms read type; the episode arms ignore it.
     */
    public final int type;

    public h_2(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        // The classes are tested in this order and only the first match runs; an owner of any
        // other class makes this step do nothing.
        if (owner instanceof Episeod_Activity_BN) {
            Episeod_Activity_BN a = (Episeod_Activity_BN) owner;
            // The returned adapter replaces whatever the screen held before, so running the step
            // again rebinds the list and drops the earlier adapter.
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.items);
        } else if (owner instanceof Episeod_Activity_FO) {
            Episeod_Activity_FO a = (Episeod_Activity_FO) owner;
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes);
        } else if (owner instanceof Episeod_Activity_MP) {
            Episeod_Activity_MP a = (Episeod_Activity_MP) owner;
            // The loader is hidden before the list is shown, so it is gone even when the list
            // comes back with no episodes.
            a.progressBar2.setVisibility(android.view.View.GONE);
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.recyclerView, a.linearLayoutManager, a.episodes);
        } else if (owner instanceof Episeod_Activity_PM) {
            Episeod_Activity_PM a = (Episeod_Activity_PM) owner;
            a.loadingAnimation.setVisibility(android.view.View.GONE);
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodeList);
        } else if (owner instanceof Episeod_Activity_YO) {
            Episeod_Activity_YO a = (Episeod_Activity_YO) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes);
        } else if (owner instanceof Episeod_Activity_ZO) {
            Episeod_Activity_ZO a = (Episeod_Activity_ZO) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.linearLayoutManager, a.episodes);
        } else if (owner instanceof Episeod_Activity_CM) {
            Episeod_Activity_CM a = (Episeod_Activity_CM) owner;
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes);
        } else if (owner instanceof Info_Activity_CM) {
            // HomeDataTask.run is called directly rather than posted, so its work happens on
            // whatever thread runs this step. The address comes from each screen's own field:
            // domin here, domainName for SV, domain for SA and home for BN.
            new HomeDataTask(owner, type, ((Info_Activity_CM) owner).domin).run();
        } else if (owner instanceof Episeod_Activity_HB) {
            Episeod_Activity_HB a = (Episeod_Activity_HB) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.videoList, a.layoutManager, a.loadedItems);
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV a = (com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes);
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Info_Activity_SV) {
            new HomeDataTask(owner, type, ((com.garvenix.orgss.Server_SV.Activity.Info_Activity_SV) owner).domainName).run();
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO) {
            com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO a = (com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.linearLayoutManager, a.episodes);
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA) {
            com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA a = (com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes);
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.Info_Activity_SA) {
            new HomeDataTask(owner, type, ((com.garvenix.orgss.Server_SA.Activity.Info_Activity_SA) owner).domain).run();
        } else if (owner instanceof Info_Activity_BN) {
            // BN's address is read at the moment this step runs, so the step must run only after
            // that field is set; a step posted earlier would read the old value.
            new HomeDataTask(owner, type, ((Info_Activity_BN) owner).home).run();
        } else if (owner instanceof com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO) {
            com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO a = (com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO) owner;
            a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes);
        }
    }
}
