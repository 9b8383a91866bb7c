/*
 * Walks one site's screens per test with SiteFlow.walk, from the category list to the player
 * intent, against a single SiteServer rooted at /sites/bn. Each test puts its site key into the
 * application's timeTracker and, where its screens read them, its settings into sessionHelper
 * before any screen is built. Tests that also need HOST_PROPERTY set it themselves and clear it in
 * a finally block, since @After does not reset it. Two tests check failure paths instead: a server
 * screen with no settings and a category page that is not served.
 */
package sites;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garvenix.orgss.R;

import com.garvenix.orgss.Server_CM.Activity.Episeod_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.Info_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.List_Activity_CM;
import com.garvenix.orgss.Server_FH.Activity.Episeod_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.Info_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH;
import com.garvenix.orgss.Server_FS.Activity.Episeod_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.List_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS;
import com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.Info_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.List_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV;
import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Info_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_HB.Activity.Info_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.List_Activity_HB;
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.Info_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.List_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA;
import com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.Info_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.List_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO;
import com.garvenix.orgss.Server_MO.Activity.Episeod_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.Info_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.List_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO;
import com.garvenix.orgss.Server_YO.Activity.Episeod_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Info_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.List_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;
import com.garvenix.orgss.Server_ZO.Activity.Episeod_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Info_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.List_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import hb.ResponseCallback;

import hc.SiteHttp;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/** Each site's screens from its category list to the player, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SitesFlowTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        // Every site shares the bn resources, and each test's site key points at this server's
        // base().
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Every list starts from the relative category cat/cartoon under mainUrl; tests override
     * detailUrl where their site needs another path.
     */
    private Intent list(Class<?> screen) {
        return new Intent(app, screen).putExtra("mainUrl", server.base()).putExtra("detailUrl", "cat/cartoon").putExtra("title", "Cartoon");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void foFromTheListToThePlayer() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("aflaam", server.base()));
        // An empty AppConfig rather than null, so the screens find a settings object even though
        // it holds no keys.
        app.sessionHelper = new AppConfig(new JSONObject());
        Intent play = SiteFlow.walk(screens(List_Activity_FO.class, Info_Activity_FO.class, Episeod_Activity_FO.class, Server_Activity_FO.class),
                list(List_Activity_FO.class));
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void zoFromTheListToThePlayer() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("movizhome", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject());
        // Set for this test only and cleared in finally, so the JVM-wide property cannot leak into
        // the other tests.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        try {
            Intent play = SiteFlow.walk(screens(List_Activity_ZO.class, Info_Activity_ZO.class, Episeod_Activity_ZO.class, Server_Activity_ZO.class),
                    list(List_Activity_ZO.class));
            assertEquals(server.base() + "media/zo.m3u8", play.getStringExtra("uri"));
        } finally {
            System.clearProperty(SiteHttp.HOST_PROPERTY);
        }
    }

    @Test
    public void cmListOpensTheTitleAndItsEpisodes() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("coolcima", server.base()));
        // Only the list and info screens are walked, so the returned intent is the one the info
        // screen starts.
        Intent eps = SiteFlow.walk(screens(List_Activity_CM.class, Info_Activity_CM.class), list(List_Activity_CM.class));
        assertEquals(Episeod_Activity_CM.class.getName(), eps.getComponent().getClassName());
    }

    @Test
    public void fsFromTheListToThePlayer() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("fasel", server.base()));
        // The checkproxy_fs extra passed to the list carries the same value as proxyCheckMode1
        // here.
        app.sessionHelper = new AppConfig(new JSONObject().put("playerType", "1").put("serverTypeFlag", "1")
                .put("proxyCheckMode1", "check").put("urlPrefix", ""));
        // The episode screen reads the episodes from the copy of the title page the info screen keeps.
        Intent play = SiteFlow.walk(screens(List_Activity_FS.class, Info_Activity_FS.class, Episeod_Activity_FS.class, Server_Activity_FS.class),
                list(List_Activity_FS.class).putExtra("checkproxy_fs", "check"));
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void svFromTheListToThePlayerThroughItsProxy() throws Exception {
        // The port is read back from base(), so the proxy settings and extras name the same server
        // the pages come from.
        String port = String.valueOf(java.net.URI.create(server.base()).getPort());
        app.timeTracker = new AppData(new JSONObject().put("eisk", server.base()));
        // The server screen's proxy is the stand-in itself, which answers proxied requests too.
        app.sessionHelper = new AppConfig(new JSONObject().put("proxyHost", "127.0.0.1").put("proxyPort", port)
                .put("proxyUser", "u").put("proxyPass", "p"));
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        try {
            // detailUrl is replaced by cat/, and the list also receives the proxy address, port
            // and credentials as extras, matching the settings.
            Intent play = SiteFlow.walk(screens(List_Activity_SV.class, Info_Activity_SV.class, Episeod_Activity_SV.class, Server_Activity_SV.class),
                    list(List_Activity_SV.class).putExtra("detailUrl", "cat/").putExtra("ip", "127.0.0.1").putExtra("port", port)
                            .putExtra("username", "u").putExtra("password", "p"));
            assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        } finally {
            System.clearProperty(SiteHttp.HOST_PROPERTY);
        }
    }

    @Test
    public void yoWithoutItsSessionConfigShowsTheRetryRow() throws Exception {
        // With sessionHelper null, the YO server screen has no settings to read.
        app.sessionHelper = null;
        // Granted before the screen is built, so that reading the network state is permitted when
        // it loads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Server_Activity_YO yo = Robolectric.buildActivity(Server_Activity_YO.class, new Intent(app, Server_Activity_YO.class).putExtra("detailUrl", "ep/1")).setup().get();
        // loadServers is called directly, and the retry row is checked right after it returns,
        // without idling the looper.
        Server_Activity_YO.loadServers(yo);
        assertEquals(View.VISIBLE, yo.checkLayout.getVisibility());
    }

    @Test
    public void saFromTheListToThePlayer() throws Exception {
        app.timeTracker = new AppData(new JSONObject().put("animeslayer", server.base()));
        // The referer setting is the server's own base.
        app.sessionHelper = new AppConfig(new JSONObject().put("referer", server.base()));
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        try {
            // The list pages by offset between its two paths, sent with the client's id and secret.
            Intent play = SiteFlow.walk(screens(List_Activity_SA.class, Info_Activity_SA.class, Episeod_Activity_SA.class, Server_Activity_SA.class),
                    list(List_Activity_SA.class).putExtra("pathanime1_sa", "cat/page/").putExtra("pathanime2_sa", "")
                            .putExtra("clientid", "id").putExtra("clientsecret", "secret"));
            // The list must have paged through both paths and reached a player address under
            // base().
            assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        } finally {
            System.clearProperty(SiteHttp.HOST_PROPERTY);
        }
    }

    @Test
    public void aMissingCategoryPageIsAskedForAgainThenShowsRetry() throws Exception {
        // Nothing is served at cat/none, so each page request for the list fails.
        List_Activity_FO list = Robolectric.buildActivity(List_Activity_FO.class, list(List_Activity_FO.class).putExtra("detailUrl", "cat/none")).setup().get();
        // The linear_check_list row shows once the list stops asking.
        SiteFlow.await(() -> list.findViewById(R.id.linear_check_list).getVisibility() == View.VISIBLE);
        // Subtracting the first request leaves the retries, which must number exactly
        // MAX_ATTEMPTS.
        assertEquals(ResponseCallback.MAX_ATTEMPTS, server.requests("cat/none@page=1") - 1);
    }
}
