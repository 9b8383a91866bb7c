package ec;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.garvenix.orgss.R;

import dialogs.MenuDialog;

/**
 * Clicks on a site's info screen. 0: the menu icon opens the popup menu, answered by the screen;
 * 1: the heart toggles the title's favourite (MenuDialog.favourite: its "go2" mark and the
 * favorites that Favorite_Activity lists); 2: retry builds the screen again.
 */
public final class InfoClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int type;

    public InfoClickListener(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                PopupMenu menu = new PopupMenu(activity, view);
                menu.getMenuInflater().inflate(R.menu.menu_list, menu.getMenu());
                menu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) activity);
                menu.show();
                break;
            case 1:
                MenuDialog.favourite(activity, (ImageView) view);
                break;
            default:
                activity.recreate();
                break;
        }
    }
}
