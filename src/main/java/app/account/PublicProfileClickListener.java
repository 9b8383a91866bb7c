/*
 * Click handler for the public profile screen: kind 0 closes the activity, and every other kind
 * runs a profile reload through SnackbarHelperKt.runAction.
 */
package app.account;

import android.view.View;

import com.garvenix.orgs.ui.account.PublicProfileActivity;

import app.ui2.SnackbarHelperKt;

import java.util.WeakHashMap;

public final class PublicProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final PublicProfileActivity activity;

    // The int value selects which action a click runs.
    public PublicProfileClickListener(PublicProfileActivity publicProfileActivity, int i) {
        this.kind = i;
        this.activity = publicProfileActivity;
    }

    // Handles clicks based on kind.
    @Override
    public final void onClick(View view) {
        PublicProfileActivity publicProfileActivity = this.activity;
        switch (this.kind) {
            // Only 0 finishes; negative or larger kinds all reload.
            case 0:
                publicProfileActivity.finish();
                return;
            default:
                WeakHashMap weakHashMap = SnackbarHelperKt.registry;
                // The refresher is built with kind 2, but PublicProfileRefresher calls
                // loadProfile() for every kind, so this value only picks a branch.
                SnackbarHelperKt.runAction(new PublicProfileRefresher(publicProfileActivity, 2));
                return;
        }
    }
}
