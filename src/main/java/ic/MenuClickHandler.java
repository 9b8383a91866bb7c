package ic;

import android.content.SharedPreferences;
import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.R;

import ec.InfoClickListener;

/**
 * Clicks on BO's info screen: 0 the menu icon opens the popup menu and 2 retry builds the screen
 * again (as on every site's info screen); 1 the heart toggles the favourite mark ("1" in "go2"),
 * kept under the title's path (episodesUrl).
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
        if (type != 1) {
            new InfoClickListener(owner, type).onClick(view);
            return;
        }
        SharedPreferences prefs = owner.favPrefs;
        boolean favourite = !"1".equals(prefs.getString(owner.episodesUrl, ""));
        prefs.edit().putString(owner.episodesUrl, favourite ? "1" : "0").apply();
        owner.favButton.setImageResource(favourite ? R.drawable.ic_round_favorite_24 : R.drawable.baseline_favorite_border_24);
    }
}
