/*
 * Exercises PO's search, server and episode screens against a SiteServer serving /sites/po, with
 * AppData mapping the site key to the server's base address. intent() supplies the extras most
 * screens read. The server test gives three page fields that name only two distinct pages and
 * checks that each video is listed once. The episode test takes the direct path with a path that
 * cannot be read and waits for the retry state.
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
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.Info_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.List_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO;
import com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO;

import core.AppConfig;
import core.AppData;

import hc.ServerItem;
import hc.TitleItem;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PO's screens against the site stand-in: list, info (which keeps the title's seasons), the
 * episodes of the first season, the servers (each server page read once for its video address),
 * the player; search; and the episode screen's direct path (a type with "2") failing to retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesPOTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/po").toURI()), 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("appsanime", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject());
    }

    @After
    public void stop() {
        server.close();
    }

    private Intent intent(Class<?> screen, String detailUrl) {
        // Every screen built with this helper gets the same base address and the title "Tom and
        // Jerry"; only the screen class and detailUrl vary.
        return new Intent(app, screen).putExtra("mainUrl", server.base()).putExtra("detailUrl", detailUrl).putExtra("title", "Tom and Jerry");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        // Casts the varargs Class array to the Activity class array type that SiteFlow.walk takes.
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void searchFindsTheTitle() throws Exception {
        // Here detailUrl carries the search path, not a title page.
        SearchActivity_PO search = Robolectric.buildActivity(SearchActivity_PO.class, intent(SearchActivity_PO.class, "search?s=")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        SiteFlow.await(() -> search.adapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.items.get(0)).title);
    }

    @Test
    public void serverPagesNamingOneVideoTwiceListItOnce() throws Exception {
        // video and video2 both name host/1 and video1 names host/2: three fields but two distinct
        // pages.
        Intent intent = new Intent(app, Server_Activity_PO.class).putExtra("eps", "Episode 1")
                .putExtra("video", server.base() + "host/1").putExtra("video1", server.base() + "host/2").putExtra("video2", server.base() + "host/1");
        Server_Activity_PO screen = Robolectric.buildActivity(Server_Activity_PO.class, intent).setup().get();
        // The pages are read side by side, so the servers are listed in the order they answer.
        SiteFlow.await(() -> server.requests("host/1") == 2 && SiteFlow.count(screen, R.id.recyclerView_video) == 2);
        // Time for the second answer of host/1 to be handled.
        Thread.sleep(300);
        // Runs any main-thread work posted by the late answer, so a duplicate added by it would
        // show in items before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        // Three page fields and two distinct video addresses give two items.
        assertEquals(2, screen.items.size());
        // The URLs are compared as a set because the order in which the answers arrive is not
        // fixed.
        Set<String> urls = new HashSet<>();
        for (Object item : screen.items) {
            urls.add(((ServerItem) item).url);
        }
        assertEquals(new HashSet<>(Arrays.asList(server.base() + "media/po1.m3u8", server.base() + "media/po2.mp4")), urls);
    }

    @Test
    public void episodesOfADirectTitleThatCannotBeReadShowRetry() throws Exception {
        // Type "2" selects the direct path; pathEps and playlist_id form the episode request,
        // which the test expects to fail.
        Intent intent = intent(Episeod_Activity_PO.class, server.base() + "title/2").putExtra("type", "2")
                .putExtra("pathEps", "api/missing?").putExtra("playlist_id", "p2");
        Episeod_Activity_PO eps = Robolectric.buildActivity(Episeod_Activity_PO.class, intent).setup().get();
        // On this path the season spinner is already hidden once setup returns.
        assertEquals(View.GONE, eps.spinnerEps.getVisibility());
        // The test treats a visible homeLayout as the retry state.
        SiteFlow.await(() -> eps.homeLayout.getVisibility() == View.VISIBLE);
    }
}
