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
import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.SearchActivity_BO;
import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import hc.EpisodeItem;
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
 * BO reads a document store over REST: its list posts a query, the info, seasons and episodes
 * are documents and listings under the store root, the server list a fixed JSON address (sent to
 * the stand-in by the sites.host setting).
 */
@RunWith(RobolectricTestRunner.class)
public class SitesBOTest {
    private SiteServer server;
    private MyApplication app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bo").toURI()), 0);
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("witcher", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject().put("serverBoBaseUrl", server.base() + "fs/documents")
                .put("seriesStartValue", "").put("seriesStartReference", ""));
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void seriesFromTheListThroughItsSeasonToThePlayerAndSearchFindsTheTitle() throws Exception {
        Intent list = new Intent(app, List_Activity_BO.class).putExtra("title", "المسلسلات")
                .putExtra("firestorewitcher", server.base() + "fs/documents").putExtra("firestorerun", ":runQuery");
        Intent play = SiteFlow.walk(screens(List_Activity_BO.class, Info_Activity_BO.class, Episeod_Activity_BO.class, Server_Activity_BO.class),
                list, i -> i);
        // The episode document names one address twice: it is listed once.
        assertEquals(server.base() + "media/bo.m3u8", play.getStringExtra("uri"));
        assertEquals("Episode 1", play.getStringExtra("eps"));
        assertEquals(server.base() + "fs/documents/Movies/m1/seasons/s1/episodes/e1", play.getStringExtra("referer"));
        assertEquals(1, server.requests("fs/documents/Movies/m1/seasons"));

        Intent searchIntent = new Intent(app, SearchActivity_BO.class).putExtra("mainUrl", server.base() + "search/documents:runQuery");
        SearchActivity_BO search = Robolectric.buildActivity(SearchActivity_BO.class, searchIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("Tom", true);
        SiteFlow.await(() -> search.gridSpanHandler != null);
        assertEquals(1, search.results.size());
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
    }

    @Test
    public void aMovieSkipsTheSeasonsAndListsItsOwnEpisodes() throws Exception {
        Intent intent = new Intent(app, Episeod_Activity_BO.class).putExtra("title", "Tom and Jerry: The Movie")
                .putExtra("detailUrl", server.base() + "fs/documents/Movies/m2").putExtra("movieType", "فيلم");
        Episeod_Activity_BO eps = Robolectric.buildActivity(Episeod_Activity_BO.class, intent).setup().get();
        SiteFlow.await(() -> eps.episodeAdapter != null);
        assertEquals(View.GONE, eps.epsSpinner.getVisibility());
        assertEquals(0, server.requests("fs/documents/Movies/m2/seasons"));
        assertEquals(server.base() + "fs/documents/Movies/m2/episodes/full", ((EpisodeItem) eps.episodeItems.get(0)).url);
    }

    @Test
    public void aTitleWhoseDocumentIsMissingShowsRetry() throws Exception {
        Intent intent = new Intent(app, Info_Activity_BO.class).putExtra("title", "Gone")
                .putExtra("detailUrl", server.base() + "fs/documents/Movies/m9");
        Info_Activity_BO info = Robolectric.buildActivity(Info_Activity_BO.class, intent).setup().get();
        SiteFlow.await(() -> info.homeLayout.getVisibility() == View.VISIBLE);
        assertEquals("/Movies/m9", info.episodesUrl);
    }
}
