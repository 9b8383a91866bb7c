/*
 * Checks that ZO's server screen builds its list from the JSON at a fixed address, which
 * SiteHttp.HOST_PROPERTY routes to a SiteServer serving /sites/zo, with repeated entries dropped.
 * start sets the property once the server is up, and stop clears it before closing the server.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import core.AppConfig;

import hc.ServerItem;
import hc.SiteHttp;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ZO reads its servers from a fixed JSON address, which the sites.host setting sends to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SitesZoTest {
    private SiteServer server;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/zo").toURI()), 0);
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    @Test
    public void serverListComesFromTheRoutedJsonWithoutRepeats() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).sessionHelper = new AppConfig(new JSONObject());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Server_Activity_ZO.class);
        intent.putExtra("eps", "Episode 1");
        Server_Activity_ZO screen = Robolectric.buildActivity(Server_Activity_ZO.class, intent).setup().get();
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, about 5
        // seconds at most, until the background load sets hasLoaded.
        for (int i = 0; i < 500 && !screen.hasLoaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs any main-thread work posted after hasLoaded was set, before the items
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.hasLoaded);
        // Two items, though the test name says the JSON repeats an entry, so the repeat was
        // dropped; the second item is zo2.
        assertEquals(2, screen.items.size());
        assertEquals(server.base() + "media/zo2.mp4", ((ServerItem) screen.items.get(1)).url);
    }
}
