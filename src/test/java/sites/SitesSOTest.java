/*
 * Tests SO's search and movie-episode screens against a SiteServer serving /sites/so. start routes
 * SiteHttp.HOST_PROPERTY to the server, installs AppData for the site key and an AppConfig whose
 * clientMode is "check", and stop clears the property. intent() gives each screen the same base
 * address, codePath and title, and tests add only the extras their screen needs. The movie test
 * then checks that the episode screen hands its source JSON to the server screen without reading
 * the title page.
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
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.Info_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.List_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.SearchActivity_SO;
import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import core.AppConfig;
import core.AppData;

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
 * Site SO against the site stand-in: category list (paged by offset, the launcher's path and code
 * parts), info, episodes (each carrying its sources as JSON), servers (the settings file on the
 * routed fixed address; each source sent to the server whose pattern it matches), player; search.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesSOTest {
    private SiteServer server;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/so").toURI()), 0);
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("garvenix", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject().put("clientMode", "check"));
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    private Intent intent(Class<? extends Activity> screen) {
        // Built from the Robolectric application directly, since this class keeps no app field.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("mainUrl", server.base());
        intent.putExtra("codePath", "?lang=ar");
        intent.putExtra("title", "Anime");
        return intent;
    }

    @Test
    public void searchFindsTheTitle() throws Exception {
        SearchActivity_SO search = Robolectric.buildActivity(SearchActivity_SO.class, intent(SearchActivity_SO.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        // The adapter is set only once search results have arrived.
        SiteFlow.await(() -> search.adapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.items.get(0)).title);
    }

    @Test
    public void aMovieIsOneEntryWhoseServerScreenGetsItsSources() throws Exception {
        // JsonSource is a JSON array holding one source object whose url is embed/1 on the local
        // server.
        Intent intent = intent(Episeod_Activity_SO.class).putExtra("type", "movie").putExtra("detailUrl", server.base() + "title/2")
                .putExtra("JsonSource", "[{\"url\":\"" + server.base() + "embed/1\"}]");
        Episeod_Activity_SO eps = Robolectric.buildActivity(Episeod_Activity_SO.class, intent).setup().get();
        SiteFlow.await(() -> eps.adapter != null);
        // A movie becomes exactly one episode entry.
        assertEquals(1, eps.episodes.size());
        // Calls the adapter's open directly instead of clicking a row, and this starts the server
        // screen.
        eps.adapter.open(eps.episodes.get(0));
        Intent servers = shadowOf(eps).getNextStartedActivity();
        assertEquals(server.base() + "title/2", servers.getStringExtra("detailUrl"));
        // The source JSON is passed on as the same string.
        assertEquals(intent.getStringExtra("JsonSource"), servers.getStringExtra("JsonSource"));
        // title/2 is never requested: the sources come from the extra, not from the title page.
        assertEquals(0, server.requests("title/2"));
    }
}
