/*
 * Drives JO's server, list and search screens against a SiteServer serving /sites/jo. start gives
 * the application AppData keyed to the server's base and an empty AppConfig, and routes
 * SiteHttp.HOST_PROPERTY to the server. stop clears the property before it closes the server, so
 * the property does not carry over to later tests. Each test builds one screen, waits with
 * SiteFlow.await until rows or an adapter appear, and then checks the fields that screen fills.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_JO.Activity.Episeod_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.Info_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.SearchActivity_JO;
import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;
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

/** Site JO's screens against the site stand-in: list, info, episodes, servers, player; search. */
@RunWith(RobolectricTestRunner.class)
public class SitesJOTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/jo").toURI()), 0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("animewitcher", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject());
        // The server screen reads its settings from a fixed address, which sites.host sends here.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    /**
     * Every address extra points at a path on the local server; the title chooses which category
     * path the list screen takes.
     */
    private Intent list(String title) {
        return new Intent(app, List_Activity_JO.class).putExtra("title", title).putExtra("mainUrl", server.base())
                .putExtra("firestorewitcher", server.base() + "docs").putExtra("firestorerun", "/runQuery")
                .putExtra("bodyjsonfirst", "{}").putExtra("pathcartoon_jo", "algolia/cartoon")
                .putExtra("appkey_jo", "key").putExtra("appid_jo", "id");
    }

    @Test
    public void serverScreenListsEachSourceOnceAfterItsSettings() throws Exception {
        Intent intent = new Intent(app, Server_Activity_JO.class).putExtra("eps", "Episode 1")
                .putExtra("detailUrl", server.base() + "title/1/episodes/1");
        Server_Activity_JO screen = Robolectric.buildActivity(Server_Activity_JO.class, intent).setup().get();
        // Waits for two rows in the video list; before that, loadedItems may not yet hold the item
        // checked at index 1.
        SiteFlow.await(() -> SiteFlow.count(screen, R.id.recyclerView_video) == 2);
        // The referer the screen keeps is the base address it read from the routed settings.
        assertEquals(server.base(), screen.refererHeaderName);
        assertEquals(server.base() + "media/jo2.mp4", ((ServerItem) screen.loadedItems.get(1)).url);
    }

    @Test
    public void theAnimationCategoryReadsItsSinglePageByGet() throws Exception {
        List_Activity_JO list = Robolectric.buildActivity(List_Activity_JO.class, list("أفلام الأنيميشن")).setup().get();
        // A single row proves the category page was read and parsed.
        SiteFlow.await(() -> SiteFlow.count(list, R.id.recyclerView) == 1);
        assertEquals("Toy Story", list.adapter.items.get(0).title);
        // No request reached docs/runQuery, so this category came from its own path by GET and not
        // through the query address the intent also carries.
        assertEquals(0, server.requests("docs/runQuery"));
    }

    @Test
    public void searchPostsTheQueryAndShowsTheCards() throws Exception {
        Intent intent = new Intent(app, SearchActivity_JO.class).putExtra("mainUrl", server.base() + "search")
                .putExtra("bodysearch_jo", "{\"hitsPerPage\":20}").putExtra("appkey_jo", "key").putExtra("appid_jo", "id");
        SearchActivity_JO search = Robolectric.buildActivity(SearchActivity_JO.class, intent).setup().get();
        // Idling the main looper lets the toolbar menu and its SearchView be created before the
        // query is set.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        // Passing true to setQuery submits it; the adapter is only set once results have come
        // back.
        SiteFlow.await(() -> search.adapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
        // The screen keeps the submitted text as typed.
        assertEquals("tom", search.searchQuery);
    }
}
