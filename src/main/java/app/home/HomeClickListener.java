/*
 * Click listener for HomeFragment. Kind 0 opens the choice dialog on the host activity. Any other
 * kind runs HomeAction kind 1, which calls requestLoad(owner, false, true, 4), through
 * SnackbarHelperKt.runAction.
 */
package app.home;

import android.view.View;

import java.util.WeakHashMap;

import app.home.util.HomeUtils;
import app.ui2.SnackbarHelperKt;

public final class HomeClickListener implements View.OnClickListener {

    public final int kind;

    public final HomeFragment owner;

    public HomeClickListener(HomeFragment homeFragment, int i4) {
        this.kind = i4;
        this.owner = homeFragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment fragment = this.owner;
        switch (this.kind) {
            case 0:
                HomeUtils.showChoiceDialog(fragment.hostActivity());
                break;
            default:
                WeakHashMap registry = SnackbarHelperKt.registry;
                SnackbarHelperKt.runAction(new HomeAction(fragment, 1));
                break;
        }
    }
}
