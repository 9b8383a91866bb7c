package vb;

import com.garvenix.orgss.Server_MP.Activity.Episeod_Activity_MP;

import android.os.Handler;

import androidx.activity.h_2;

import com.garvenix.orgss.Server_BN.Activity.Episeod_Activity_BN;
import com.garvenix.orgss.Server_CM.Activity.Episeod_Activity_CM;

import hc.SiteHttp;
import hc.SitePages;

/**
 * Background loads of the site screens. 3: Episeod_Activity_BN reads the episode links of its
 * title page (data_1_bn, when given, is the page to read instead) and shows them on the main
 * thread through the given handler.
 */
public final class BackgroundTask implements Runnable {
    public final Object owner;
    public final int type;
    public final Object arg;

    public BackgroundTask(Object owner, int type, Object arg) {
        this.owner = owner;
        this.type = type;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (owner instanceof Episeod_Activity_CM) {
            Episeod_Activity_CM a = (Episeod_Activity_CM) owner;
            String page = a.watchUrl != null ? a.watchUrl : a.detailUrl;
            try {
                // The title page's own episode list, handed on by the info screen (data_eps_cm), needs no request.
                String html = a.episodeData != null ? a.episodeData : SiteHttp.get(page, null);
                a.episodes.addAll(SitePages.episodes(html, a.episodeData != null ? a.detailUrl : page, a.title, a.imageUrl, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((Handler) arg).post(new h_2(a, type));
            return;
        }
        if (owner instanceof Episeod_Activity_MP) {
            Episeod_Activity_MP a = (Episeod_Activity_MP) owner;
            try {
                a.episodes.addAll(SitePages.episodes(SiteHttp.get(a.detailUrl, null), a.detailUrl, a.title, a.image, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((Handler) arg).post(new h_2(a, type));
            return;
        }
        Episeod_Activity_BN activity = (Episeod_Activity_BN) owner;
        String page = activity.data_1 != null ? activity.data_1 : activity.detailUrl;
        try {
            String html = SiteHttp.get(page, activity.mainUrl);
            activity.items.addAll(SitePages.episodes(html, page, activity.title, activity.img, activity.type));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((Handler) arg).post(new h_2(activity, 26));
    }
}
