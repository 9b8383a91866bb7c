package compat;

import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;

/** Retry button of BO's list (kind 12): hides the retry row and asks again for the page. */
public final class ActionClickListener implements View.OnClickListener {
    public final List_Activity_BO owner;
    public final int type;

    public ActionClickListener(List_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        owner.checkLayout.setVisibility(View.GONE);
        owner.loadingAnimation.setVisibility(View.VISIBLE);
        owner.loadPage();
    }
}
