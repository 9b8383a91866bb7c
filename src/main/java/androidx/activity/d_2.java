package androidx.activity;

import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;

/** UI step of BO's episode screen (kind 29): a list is loading, so the progress shows and the retry row hides. */
public final class d_2 implements Runnable {
    public final Episeod_Activity_BO owner;
    public final int type;

    public d_2(Episeod_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.homeLayout.setVisibility(View.GONE);
    }
}
