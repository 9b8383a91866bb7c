package fragments;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

/**
 * Switches the main screen's body between its screens: 0 and 4 to 22 are the servers, 1 to 3 the
 * search, anime and settings screens. The first commit holds none of these screens' fragments, so
 * the switcher keeps which one is current (also as the body's tag) for them to be shown by.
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
    }
}
