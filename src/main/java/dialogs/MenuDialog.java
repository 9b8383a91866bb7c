package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garvenix.orgss.R;

import storage.StoreHelper;

/**
 * The list menu of a site's info screen: its entries put the title (name, image, page and type) in
 * one of the watch list's five lists, StoreHelper kinds 0 to 4 in Tab_Layout's tab order. The same
 * values, as each screen hands them here, keep the title in the favorites (see favourite).
 */
public class MenuDialog extends DialogFragment {
    /** Tab_Layout's tab names, in its order. */
    public static final String[] LISTS = {"لا ارغب بمشاهدتها", "تم مشاهدتها", "اشاهدها حاليا", "ارغب بمشاهدتها", "اكملها لاحقا"};

    /** Set while favourite runs: the screen's menu then keeps the favourite instead of showing. */
    static Activity screen;
    static ImageView heart;

    public static MenuDialog newInstance(String title, String image, String url, String type) {
        MenuDialog dialog = new MenuDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("image", image);
        args.putString("url", url);
        args.putString("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The info screen's heart: asks the screen's own list menu for the title, toggles its "go2"
     * mark (kept under the menu's page) and the heart's icon, and puts the title in the favorites or
     * takes it out as the mark says. A null heart leaves the mark as the screen set it.
     */
    public static void favourite(Activity info, ImageView icon) {
        screen = info;
        heart = icon;
        try {
            PopupMenu menu = new PopupMenu(info, info.getWindow().getDecorView());
            menu.inflate(R.menu.menu_list);
            ((PopupMenu.OnMenuItemClickListener) info).onMenuItemClick(menu.getMenu().findItem(R.id.menu_list));
        } finally {
            screen = null;
            heart = null;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (screen == null) {
            super.show(manager, tag);
            return;
        }
        Bundle args = requireArguments();
        String url = args.getString("url");
        SharedPreferences marks = screen.getSharedPreferences("go2", Context.MODE_PRIVATE);
        boolean favourite = "1".equals(marks.getString(url, ""));
        if (heart != null) {
            favourite = !favourite;
            marks.edit().putString(url, favourite ? "1" : "0").apply();
            heart.setImageResource(favourite ? R.drawable.ic_round_favorite_24 : R.drawable.baseline_favorite_border_24);
        }
        StoreHelper favorites = new StoreHelper(screen, StoreHelper.FAVORITES);
        if (favourite) {
            favorites.add(args.getString("title"), args.getString("image"), url, args.getString("type"));
        } else {
            favorites.remove(url);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setItems(LISTS, (d, which) -> {
                    new StoreHelper(requireContext(), which).add(args.getString("title"),
                            args.getString("image"), args.getString("url"), args.getString("type"));
                    Toast.makeText(requireContext(), LISTS[which], Toast.LENGTH_SHORT).show();
                })
                .create();
    }
}
