/*
 * Checks the history screen before and after one title is walked through the FO screens, from the
 * list through info and episodes to the servers, against a SiteServer serving the /sites/bn
 * resource folder. The test puts its own AppData and AppConfig on the application before it builds
 * any screen. The walk must sit between the two History_Activity builds: the first build sees an
 * empty history and the second sees the single entry the walk left.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvenix.orgss.R;

import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Info_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_MO.Activity.History_Activity;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** A title watched through a site's screens shows in the history and opens its info screen again. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SitesHistoryTest {
    private SiteServer server;

    @Before
    public void start() throws Exception {
        // Serves the /sites/bn resource folder, which SitesbFlowTest also uses; stop closes the
        // server after each test.
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), 0);
    }

    @After
    public void stop() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aWatchedTitleIsInTheHistory() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Maps the site key to the server's base address, so the FO screens ask the local server
        // for their pages.
        app.timeTracker = new AppData(new JSONObject().put("aflaam", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject());
        // Nothing watched yet: the history says so in its own words.
        History_Activity empty = Robolectric.buildActivity(History_Activity.class).setup().get();
        // Passes only if the empty layout's first child holds non-empty text and the layout itself
        // is showing.
        assertTrue(((TextView) ((ViewGroup) empty.emptyLayout).getChildAt(0)).getText().length() > 0 && empty.emptyLayout.isShown());
        Intent list = new Intent(app, List_Activity_FO.class).putExtra("mainUrl", server.base())
                .putExtra("detailUrl", "cat/cartoon").putExtra("title", "Cartoon");
        // The unchecked cast gives the raw Class array the type SiteFlow.walk takes; walk opens
        // the four screens in this order, starting from the list intent.
        SiteFlow.walk((Class<? extends Activity>[]) new Class<?>[]{List_Activity_FO.class, Info_Activity_FO.class,
                Episeod_Activity_FO.class, Server_Activity_FO.class}, list);

        History_Activity history = Robolectric.buildActivity(History_Activity.class).setup().get();
        // Exactly one row, so the walk recorded its title once and not once per screen.
        assertEquals(1, history.recyclerView.getAdapter().getItemCount());
        // A listed title shows no empty state, neither its own nor the newer History's, nor the newer one's controls.
        for (int id : new int[]{R.id.text_opre2, R.id.empty_state, R.id.back_button, R.id.menu_button}) {
            assertFalse(history.findViewById(id).isShown());
        }
        // Measuring and laying out at 1000x1000 lets the RecyclerView create its first row as a
        // child view, which getChildAt(0) then returns for the click.
        history.recyclerView.measure(0, 0);
        history.recyclerView.layout(0, 0, 1000, 1000);
        history.recyclerView.getChildAt(0).performClick();
        // Robolectric records the started activity instead of launching it, so the test can read
        // the intent the row click built.
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(Info_Activity_FO.class.getName(), open.getComponent().getClassName());
        // The row reopens the title through its own page, title/1 under the base address.
        assertEquals(server.base() + "title/1", open.getStringExtra("detailUrl"));
    }
}
