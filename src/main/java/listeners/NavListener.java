/*
 * Maps the bottom navigation's items to the main screen's content. Home goes back to the last
 * server tab through restoreLastTab, and search, anime and settings ask fragmentSwitcher for fixed
 * screens 1 to 3. The same object also serves as a Volley error listener, which only logs the
 * failure.
 */
package listeners;

import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The main screen's bottom navigation: home shows the chosen server with the server button, and
 * search, anime and settings switch to screens 1, 2 and 3 without it. Also logs a failed notice
 * request.
 */
public class NavListener implements BottomNavigationView.OnNavigationItemSelectedListener, Response.ErrorListener {
    public final MainActivity activity;

    public NavListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_Home) {
            activity.restoreLastTab();
            activity.homeApiFab.setVisibility(View.VISIBLE);
        } else if (id == R.id.nav_search) {
            // INVISIBLE rather than GONE keeps the button's space in the layout while it is
            // hidden.
            activity.homeApiFab.setVisibility(View.INVISIBLE);
            activity.fragmentSwitcher.switchTo(1);
        } else if (id == R.id.nav_anime) {
            activity.homeApiFab.setVisibility(View.INVISIBLE);
            activity.fragmentSwitcher.switchTo(2);
        } else if (id == R.id.nav_settings) {
            activity.homeApiFab.setVisibility(View.INVISIBLE);
            activity.fragmentSwitcher.switchTo(3);
        } else {
            // Returning false leaves the tapped item unselected, while the true below marks it as
            // selected.
            return false;
        }
        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("MainActivity", "notice request failed", error);
    }
}
