package fragments;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Switches the main screen's body between its screens: 0 and 4 to 22 are the servers, 1 to 3 the
 * search, anime and settings screens. The body shown is kept as current (also as the body's tag).
 */
public class FragmentSwitcher {
    public final Activity activity;
    public final ViewGroup container;
    public final FragmentManager fragmentManager;
    public int current = -1;

    public FragmentSwitcher(Activity activity, ViewGroup container, FragmentManager fragmentManager) {
        this.activity = activity;
        this.container = container;
        this.fragmentManager = fragmentManager;
    }

    public void switchTo(int index) {
        current = index;
        container.setTag(index);
        Fragment body = index == 3 ? new SettingsFragment() : ServerFragment.newInstance(index);
        fragmentManager.beginTransaction().replace(container.getId(), body).commitNow();
    }
}
