package androidx.activity;

import android.view.View;

import com.garvenix.orgss.Server_BN.Activity.Episeod_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;

import f8.HomeDataTask;

import fc.EpisodeAdapter;

import hc.SiteScreens;

/**
 * UI steps of the site screens. 26: Episeod_Activity_BN shows its loaded episodes (or the empty
 * text); 27: Info_Activity_BN loads its title page once the config has set the home address.
 */
public final class h_2 implements Runnable {
    public final Object owner;
    public final int type;

    public h_2(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 26: {
                Episeod_Activity_BN activity = (Episeod_Activity_BN) owner;
                activity.progressAnimationView.setVisibility(View.GONE);
                activity.notfund.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
                activity.adapter = new EpisodeAdapter(activity, activity.items, SiteScreens.screen(activity, "Server_Activity"));
                activity.recyclerView.setLayoutManager(activity.layoutManager);
                activity.recyclerView.setAdapter(activity.adapter);
                break;
            }
            default: {
                Info_Activity_BN info = (Info_Activity_BN) owner;
                new HomeDataTask(info, 10, info.home).run();
                break;
            }
        }
    }
}
