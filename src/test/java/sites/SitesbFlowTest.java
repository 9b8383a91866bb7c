/*
 * Walks MP and PM from the category list through info, episodes and servers to the player intent,
 * against a SiteServer serving /sites/bn. start only creates the server and reads the application.
 * Each test installs its own AppData and AppConfig because the two sites read different keys and
 * settings. PM alone needs SiteHttp.HOST_PROPERTY: it sets the property inside the test and clears
 * it in a finally block, so a failed walk does not leave it set for later tests.
 */
package sites;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_MP.Activity.Episeod_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.Info_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;
import com.garvenix.orgss.Server_PM.Activity.Episeod_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.Info_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import core.AppConfig;
import core.AppData;

import hc.SiteHttp;

import java.net.URI;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The older app's sites MP to SV, each from its category list to the player, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SitesbFlowTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        // Casts the varargs Class array to the Activity class array type that SiteFlow.walk takes.
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void mpFromTheListToThePlayer() throws Exception {
        // Maps MP's site key to the server's base address.
        app.timeTracker = new AppData(new JSONObject().put("anime3rb", server.base()));
        // Direct connection (no proxy); the server page is read with its retries (quality mode 4).
        app.sessionHelper = new AppConfig(new JSONObject().put("cookies", "check").put("qualityNeeded", "4").put("cookie2", "a=1;"));
        Intent list = new Intent(app, List_Activity_MP.class).putExtra("mainUrl", server.base()).putExtra("detailUrl", "cat/cartoon")
                .putExtra("title", "Cartoon").putExtra("checkproxy_mp", "check").putExtra("cookies_mp", "a=1;");
        Intent play = SiteFlow.walk(screens(List_Activity_MP.class, Info_Activity_MP.class, Episeod_Activity_MP.class, Server_Activity_MP.class), list);
        // The walk ends at the player intent, whose uri is the stream the server page named.
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void pmFromTheListToThePlayerThroughItsProxy() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("topcinema", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject());
        // The list asks through its HTTP proxy: here the stand-in, which answers the proxied request.
        Intent list = new Intent(app, List_Activity_PM.class).putExtra("mainUrl", server.base()).putExtra("detailUrl", "cat/cartoon")
                .putExtra("title", "Cartoon").putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(URI.create(server.base()).getPort()))
                .putExtra("username", "u").putExtra("password", "p");
        // Set after the intent is built and before the walk, so only this test routes the fixed
        // address to the server.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        try {
            Intent play = SiteFlow.walk(screens(List_Activity_PM.class, Info_Activity_PM.class, Episeod_Activity_PM.class, Server_Activity_PM.class), list);
            assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        } finally {
            System.clearProperty(SiteHttp.HOST_PROPERTY);
        }
    }
}
