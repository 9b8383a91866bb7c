/*
 * Exercises the DS screens in Robolectric against a SiteServer rooted at /sites/ds: the full walk
 * to the player, search, a server source whose address is converted, and the repeat requests after
 * a failed title request. @Before sets HOST_PROPERTY and fills sessionHelper with the API base,
 * endpoint paths, id key, client credentials and the server post settings, so every screen builds
 * its addresses from the one local server. Tests count the requests per path with server.requests
 * to prove how often each endpoint was hit.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_DS.Activity.Episeod_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.List_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS;
import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import hc.ServerItem;
import hc.SiteHttp;
import hc.TitleItem;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Site DS against the site stand-in: its API (list pages by offset, title and episodes posted with
 * the client's id and secret) and its server screen (settings through sites.host, the episode
 * posted to the server for its sources).
 */
@RunWith(RobolectricTestRunner.class)
public class SitesDSTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/ds").toURI()), 0);
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("dramasalyer", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject().put("dsApiBaseUrl", server.base())
                .put("dsEndpointPath", "drama/details").put("dsEpisodesPath", "drama/episodes").put("dsDramaIdKey", "drama_id")
                .put("dsClientId", "id").put("dsClientSecret", "secret")
                .put("serverBaseUrl", server.base()).put("postPath", "watch").put("formFieldName", "url"));
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    /**
     * The clientid and clientsecret extras carry the same values as dsClientId and dsClientSecret
     * in the settings.
     */
    private Intent intent(Class<?> screen) {
        return new Intent(app, screen).putExtra("mainUrl", server.base()).putExtra("title", "Dramas")
                .putExtra("clientid", "id").putExtra("clientsecret", "secret");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void fromTheListToThePlayer() throws Exception {
        Intent list = intent(List_Activity_DS.class).putExtra("pathseries1_ds", "list/").putExtra("pathseries2_ds", "/").putExtra("pathseries3_ds", "");
        // walk builds each screen in turn, and the intent it returns is read as the one that
        // starts the player.
        Intent play = SiteFlow.walk(screens(List_Activity_DS.class, Info_Activity_DS.class, Episeod_Activity_DS.class, Server_Activity_DS.class), list);
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        assertEquals("Episode 1", play.getStringExtra("eps"));
        // One details request and one post to watch: the title was fetched once, and the episode
        // was posted to the server once for its sources.
        assertEquals(1, server.requests("drama/details"));
        assertEquals(1, server.requests("watch"));
    }

    @Test
    public void searchFindsTheTitle() throws Exception {
        Intent intent = intent(SearchActivity_DS.class).putExtra("pathsearch1_ds", "search/").putExtra("pathsearch2_ds", "/")
                .putExtra("pathsearch3_ds", "/").putExtra("pathsearch4_ds", "");
        SearchActivity_DS search = Robolectric.buildActivity(SearchActivity_DS.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        // The adapter becoming non-null marks the search results as shown.
        SiteFlow.await(() -> search.adapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
        // link is the title's absolute address under base().
        assertEquals(server.base() + "drama/7", ((TitleItem) search.results.get(0)).link);
    }

    @Test
    public void aQiwiSourceIsReadThroughItsConvertedAddress() throws Exception {
        Intent intent = new Intent(app, Server_Activity_DS.class).putExtra("eps", "Episode 1").putExtra("detailUrl", server.base() + "ep/1");
        Server_Activity_DS screen = Robolectric.buildActivity(Server_Activity_DS.class, intent).setup().get();
        // Two sources are awaited; the second is the one whose address is converted.
        SiteFlow.await(() -> screen.items.size() == 2);
        ServerItem converted = (ServerItem) screen.items.get(1);
        assertEquals(server.base() + "media/2.mp4", converted.url);
        assertEquals(server.base() + "qiwi/abc", converted.referer);
        // No request reaches q/abc, so the converted address was produced without fetching that
        // path.
        assertEquals(0, server.requests("q/abc"));
    }

    @Test
    public void aTitleTheApiCannotGiveIsAskedForAgainThenShowsRetry() throws Exception {
        // These settings point the details endpoint at drama/none, which the server does not
        // answer with a title.
        app.sessionHelper = new AppConfig(new JSONObject().put("dsApiBaseUrl", server.base()).put("dsEndpointPath", "drama/none")
                .put("dsClientId", "id").put("dsClientSecret", "secret"));
        Info_Activity_DS info = Robolectric.buildActivity(Info_Activity_DS.class, intent(Info_Activity_DS.class).putExtra("detailUrl", "9")).setup().get();
        SiteFlow.await(() -> info.homeLayout.getVisibility() == View.VISIBLE);
        // One first request plus MAX_ATTEMPTS retries before the retry layout shows.
        assertEquals(retry.RetryCallback.MAX_ATTEMPTS + 1, server.requests("drama/none"));
    }
}
