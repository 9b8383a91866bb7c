/*
 * Inflates the settings layout and gives each row a click listener that starts one activity. ROWS
 * and SCREENS are parallel arrays: the row id at index i opens the activity class at the same
 * index, so the two must keep the same length and order.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.About_Activity;
import com.garvenix.orgss.Server_MO.Activity.Auth_Activity;
import com.garvenix.orgss.Server_MO.Activity.Favorite_Activity;
import com.garvenix.orgss.Server_MO.Activity.History_Activity;
import com.garvenix.orgss.Server_MO.Activity.Tab_Layout;

/** The main screen's settings body (3): its rows open the favorites, history, watch list, about and contact screens. */
public class SettingsFragment extends Fragment {
    /**
     * Indexed in step with SCREENS. The loop runs over ROWS.length, so a row added here without a
     * screen at the same position makes SCREENS[i] throw ArrayIndexOutOfBoundsException when the
     * view is built.
     */
    public static final int[] ROWS = {R.id.settings_favorites, R.id.settings_history, R.id.settings_watch_list,
            R.id.settings_about, R.id.settings_contact};
    public static final Class<?>[] SCREENS = {Favorite_Activity.class, History_Activity.class, Tab_Layout.class,
            About_Activity.class, Auth_Activity.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        for (int i = 0; i < ROWS.length; i++) {
            // The lambda can only capture an effectively final value, so each row's class is taken
            // into its own local before its listener is made.
            final Class<?> screen = SCREENS[i];
            view.findViewById(ROWS[i]).setOnClickListener(v -> startActivity(new Intent(getActivity(), screen)));
        }
        return view;
    }
}
