package ic;

import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;

import ec.InfoClickListener;

/**
 * Clicks on BO's info screen, as on every site's info screen: 0 the menu icon opens the popup menu,
 * 1 the heart toggles the favourite (kept under the title's path, episodesUrl, which BO's list menu
 * hands on) and 2 retry builds the screen again.
 */
public final class MenuClickHandler implements View.OnClickListener {
    public final Info_Activity_BO owner;
    public final int type;

    public MenuClickHandler(Info_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        new InfoClickListener(owner, type).onClick(view);
    }
}
