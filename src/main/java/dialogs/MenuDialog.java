package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvenix.orgss.R;

import storage.StoreHelper;

/**
 * The list menu of a site's info screen: its one entry adds the title (name, image, page and
 * type) to the favorites that Favorite_Activity lists.
 */
public class MenuDialog extends DialogFragment {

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setItems(new CharSequence[]{getString(R.string.menu_add_to_list)}, (d, which) -> {
                    new StoreHelper(requireContext(), StoreHelper.FAVORITES).add(args.getString("title"),
                            args.getString("image"), args.getString("url"), args.getString("type"));
                    Toast.makeText(requireContext(), R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                })
                .create();
    }
}
