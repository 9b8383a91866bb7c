/*
 * Drives the BO screens end to end in Robolectric against a local SiteServer serving the files
 * under /sites/bo, checking what each screen loads and the intent it starts for the next one.
 * @Before points the HOST_PROPERTY system property and the application's timeTracker and
 * sessionHelper at that server, so screens build their addresses from its base(). Every screen is
 * built through open, which records its controller, and @After tears each recorded screen down
 * before clearing the property and closing the server. Tests chain screens by passing the intent
 * one screen started, read with shadowOf(...).getNextStartedActivity(), into the next open call.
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
import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.SearchActivity_BO;
import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import fc.ServerAdapter;

import hc.EpisodeItem;
import hc.SiteHttp;
import hc.TitleItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.RemoteFiles;

/**
 * BO reads a document store over REST: its list posts a query, the info, seasons and episodes
 * are documents and listings under the store root, the server list a fixed JSON address (sent to
 * the stand-in by the sites.host setting). The screens are closed after each test (a later
 * change of the night mode would otherwise build them again).
 */
@RunWith(RobolectricTestRunner.class)
public class SitesBOTest {
    private SiteServer server;
    private MyApplication app;
    /**
     * Controllers of the screens built through open, in build order; stop walks this list so that
     * no screen outlives its test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bo").toURI()), 0);
        // A system property is JVM-wide, so it has to be cleared in stop or later test classes in
        // the same JVM would still be sent to this server.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("witcher", server.base()));
        // serverBoBaseUrl is the document root the screens address, base() plus fs/documents; the
        // list tests pass that same root again as their firestorewitcher extra.
        app.sessionHelper = new AppConfig(new JSONObject().put("serverBoBaseUrl", server.base() + "fs/documents")
                .put("seriesStartValue", "").put("seriesStartReference", ""));
    }

    @After
    public void stop() {
        for (ActivityController<?> c : opened) {
            // pause, stop and destroy run in that order, the lifecycle path back from the resumed
            // state that setup leaves each screen in.
            c.pause().stop().destroy();
        }
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, so its loading has begun when
        // open returns; callers still wait for the results with SiteFlow.await.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    @Test
    public void seriesFromTheListThroughItsSeasonToThePlayerAndSearchFindsTheTitle() throws Exception {
        List_Activity_BO list = open(List_Activity_BO.class, new Intent(app, List_Activity_BO.class).putExtra("title", "المسلسلات")
                .putExtra("firestorewitcher", server.base() + "fs/documents").putExtra("firestorerun", ":runQuery"));
        // loadedItems stays null until the runQuery answer has been turned into items, so the test
        // polls on it.
        SiteFlow.await(() -> list.loadedItems != null);
        assertEquals(2, list.loadedItems.items.size());
        // lastReference holds the full document name of the last item loaded, and m2 is the second
        // of the two items.
        assertEquals("projects/p/databases/(default)/documents/Movies/m2", list.lastReference);
        // Opening an item does not launch anything here; the info screen's intent is read back
        // from the list's shadow on the next line.
        list.loadedItems.open(list.loadedItems.items.get(0));

        Info_Activity_BO info = open(Info_Activity_BO.class, shadowOf(list).getNextStartedActivity());
        SiteFlow.await(() -> "A cat chases a mouse.".contentEquals(info.storyText.getText()));
        assertEquals("Comedy, Family", info.categoryText.getText().toString());
        // episodesUrl is kept relative to the store root, /Movies/m1, rather than as a full
        // address.
        assertEquals("/Movies/m1", info.episodesUrl);
        // Clicking the episodes button makes the info screen start the episode screen, whose
        // intent is captured below.
        info.epsButtonText.performClick();

        Episeod_Activity_BO eps = open(Episeod_Activity_BO.class, shadowOf(info).getNextStartedActivity());
        SiteFlow.await(() -> eps.episodeAdapter != null);
        assertEquals(2, eps.episodeItems.size());
        eps.episodeAdapter.open((EpisodeItem) eps.episodeItems.get(0));

        Server_Activity_BO servers = open(Server_Activity_BO.class, shadowOf(eps).getNextStartedActivity());
        // Waiting on the visible row count of recyclerView_video means the server entries have
        // reached the list on screen, not just been fetched.
        SiteFlow.await(() -> SiteFlow.count(servers, R.id.recyclerView_video) > 0);
        // The episode document names one address twice: it is listed once.
        assertEquals(2, servers.serverEntries.size());
        assertEquals("1", servers.statusTextA);
        ServerAdapter adapter = (ServerAdapter) servers.serverRecycler.getAdapter();
        // play starts the player from the first row; its intent carries the stream address, the
        // episode title and the episode document as referer.
        adapter.play(adapter.items.get(0));
        Intent play = shadowOf(servers).getNextStartedActivity();
        assertEquals(ServerAdapter.PLAYER, play.getComponent().getClassName());
        assertEquals(server.base() + "media/bo.m3u8", play.getStringExtra("uri"));
        assertEquals("Episode 1", play.getStringExtra("eps"));
        assertEquals(server.base() + "fs/documents/Movies/m1/seasons/s1/episodes/e1", play.getStringExtra("referer"));

        SearchActivity_BO search = open(SearchActivity_BO.class, new Intent(app, SearchActivity_BO.class).putExtra("mainUrl", server.base() + "search/documents:runQuery"));
        // Idling the main looper lets the activity finish building its toolbar menu, so the search
        // item can be found on the next lines.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("Tom", true);
        // setQuery with submit set to true runs the search, and the test takes gridSpanHandler
        // becoming non-null as the sign that results are in.
        SiteFlow.await(() -> search.gridSpanHandler != null);
        assertEquals(1, search.results.size());
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
    }

    @Test
    public void theListWaitsForTheSettingsWhenTheAppHasNoneYet() throws Exception {
        // With no settings on the application, the list first has to fetch them through
        // ConfigLoader before it can post its query.
        app.sessionHelper = null;
        Path dir = Files.createTempDirectory("bo-remote");
        // config.json carries the same two series keys that @Before puts into AppConfig for the
        // other tests.
        Files.write(dir.resolve("config.json"), "{\"seriesStartValue\": \"\", \"seriesStartReference\": \"\"}".getBytes("UTF-8"));
        // try-with-resources closes the file server, and finally clears BASE_PROPERTY even when an
        // assertion fails.
        try (RemoteFiles remote = new RemoteFiles(dir)) {
            System.setProperty(n7.ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            List_Activity_BO list = open(List_Activity_BO.class, new Intent(app, List_Activity_BO.class).putExtra("title", "المسلسلات")
                    .putExtra("firestorewitcher", server.base() + "fs/documents").putExtra("firestorerun", ":runQuery"));
            SiteFlow.await(() -> list.loadedItems != null);
            assertEquals(2, list.loadedItems.items.size());
        } finally {
            System.clearProperty(n7.ConfigLoader.BASE_PROPERTY);
        }
    }

    @Test
    public void aMovieSkipsTheSeasonsAndListsItsOwnEpisodes() throws Exception {
        Episeod_Activity_BO eps = open(Episeod_Activity_BO.class, new Intent(app, Episeod_Activity_BO.class).putExtra("title", "Tom and Jerry: The Movie")
                .putExtra("detailUrl", server.base() + "fs/documents/Movies/m2").putExtra("movieType", "فيلم"));
        SiteFlow.await(() -> eps.episodeAdapter != null);
        // A hidden season spinner together with zero recorded requests for the seasons listing
        // shows that the movieType extra sent the screen down the movie path.
        assertEquals(View.GONE, eps.epsSpinner.getVisibility());
        assertEquals(0, server.requests("fs/documents/Movies/m2/seasons"));
        // The first episode's url is the movie document's own episodes/full listing.
        assertEquals(server.base() + "fs/documents/Movies/m2/episodes/full", ((EpisodeItem) eps.episodeItems.get(0)).url);
    }

    @Test
    public void missingDocumentsShowTheRetryRowsAndTheServerRetryAsksAgain() throws Exception {
        Info_Activity_BO info = open(Info_Activity_BO.class, new Intent(app, Info_Activity_BO.class).putExtra("title", "Gone")
                .putExtra("detailUrl", server.base() + "fs/documents/Movies/m9"));
        // No document m9 is served, so the info screen ends on its homeLayout instead of the
        // story.
        SiteFlow.await(() -> info.homeLayout.getVisibility() == View.VISIBLE);

        // No server list on this stand-in: after three more tries the retry row shows.
        server.close();
        // The new server is rooted at the search folder, which serves no
        // uploads/server_web_bo.json; the first server was closed by hand because stop closes only
        // the one the field holds at the end.
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bo/search").toURI()), 0);
        // The property is set again because the old base() no longer answers.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        Server_Activity_BO servers = open(Server_Activity_BO.class, new Intent(app, Server_Activity_BO.class).putExtra("detailUrl", server.base() + "e1"));
        SiteFlow.await(() -> servers.checkLayout.getVisibility() == View.VISIBLE);
        // Four requests in all: the first try plus three retries.
        assertEquals(4, server.requests("uploads/server_web_bo.json"));
        servers.retryButton.performClick();
        // Retry hides the row at once, before any answer comes back.
        assertEquals(View.GONE, servers.checkLayout.getVisibility());
        SiteFlow.await(() -> servers.checkLayout.getVisibility() == View.VISIBLE);
        // The retry starts a second round of four requests, which brings the count to eight.
        assertEquals(8, server.requests("uploads/server_web_bo.json"));
    }
}
