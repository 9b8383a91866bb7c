package ec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.garvenix.orgss.R;

/**
 * Clicks on a site's info screen. 0: the menu icon opens the popup menu, answered by the screen;
 * 1: the heart toggles the title's favourite mark ("1" in "go2" under its detailUrl); 2: retry
 * builds the screen again.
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
                SharedPreferences shared = activity.getSharedPreferences("go2", Context.MODE_PRIVATE);
                String key = activity.getIntent().getStringExtra("detailUrl");
                boolean favourite = !"1".equals(shared.getString(key, ""));
                shared.edit().putString(key, favourite ? "1" : "0").apply();
                ((ImageView) view).setImageResource(favourite ? R.drawable.ic_round_favorite_24 : R.drawable.baseline_favorite_border_24);
                break;
            default:
                activity.recreate();
                break;
        }
    }
}
