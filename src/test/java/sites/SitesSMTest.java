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
import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.List_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM;
import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

import core.AppConfig;
import core.AppData;

import hc.SiteHttp;
import hc.TitleItem;

import java.net.URI;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Site SM against the site stand-in, which is also the HTTP proxy its screens read through. */
@RunWith(RobolectricTestRunner.class)
public class SitesSMTest {
    private SiteServer server;
    private MyApplication app;
    private String port;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/sm").toURI()), 0);
        // The port is read from the base URL and kept as a string, the form both the config and
        // the intents carry it in.
        port = String.valueOf(URI.create(server.base()).getPort());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.timeTracker = new AppData(new JSONObject().put("wecima", server.base()));
        app.sessionHelper = new AppConfig(new JSONObject().put("domain", server.base()).put("ajaxPath", "ajax/season/")
                .put("ip", "127.0.0.1").put("port", port).put("username", "u").put("password", "p")
                .put("proxyIp", "127.0.0.1").put("proxyPort", port).put("proxyUsername", "u").put("proxyPassword", "p")
                .put("referer", server.base()));
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        server.close();
    }

    /**
     * Adds the proxy address and credentials to each SM intent, next to the base address,
     * detailUrl and title.
     */
    private Intent intent(Class<?> screen, String detailUrl, String title) {
        return new Intent(app, screen).putExtra("mainUrl", server.base()).putExtra("detailUrl", detailUrl).putExtra("title", title)
                .putExtra("ip", "127.0.0.1").putExtra("port", port).putExtra("username", "u").putExtra("password", "p");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        // Casts the varargs Class array to the Activity class array type that SiteFlow.walk takes.
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void listInfoSeasonEpisodesServersLeadToThePlayerAndSearchFindsTheTitle() throws Exception {
        // walk returns the intent meant for the player, whose extras hold the stream and its
        // referer.
        Intent play = SiteFlow.walk(screens(List_Activity_SM.class, Info_Activity_SM.class, Episeod_Activity_SM.class, Server_Activity_SM.class),
                intent(List_Activity_SM.class, "cat/cartoon", "Cartoon"));
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        // The player's referer is the episode page the server screen read, not the base address.
        assertEquals(server.base() + "ep/sm1", play.getStringExtra("referer"));
        // The first season's episodes come in pages until an empty one.
        assertEquals(1, server.requests("ajax/season/1/1"));
        // Each of the first season's pages 1 and 2 was fetched exactly once during the walk.
        assertEquals(1, server.requests("ajax/season/1/2"));

        SearchActivity_SM search = Robolectric.buildActivity(SearchActivity_SM.class,
                intent(SearchActivity_SM.class, null, null).putExtra("pathsearchseries_sm", "search?q=")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        SiteFlow.await(() -> search.searchAdapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.searchResults.get(0)).title);
    }

    @Test
    public void seriesCategoryPagesByPageNumberAWatchLinkIsOneFilmAndATitleWithoutSeasonsReadsItsKeptPage() throws Exception {
        // The Arabic title selects the series category branch of the list screen.
        List_Activity_SM list = Robolectric.buildActivity(List_Activity_SM.class, intent(List_Activity_SM.class, "cat/cartoon", "المسلسلات")).setup().get();
        SiteFlow.await(() -> SiteFlow.count(list, R.id.recyclerView) == 1);
        // No request is counted for the "@page_no=1" form, so the first page came from the plain
        // category path.
        assertEquals(0, server.requests("cat/cartoon@page_no=1"));

        Episeod_Activity_SM eps = Robolectric.buildActivity(Episeod_Activity_SM.class,
                intent(Episeod_Activity_SM.class, server.base() + "watch/film", "A Film")).setup().get();
        // A watch/ address is taken as one film: one entry whose URL is the same address, already
        // filled when setup returns, with no wait.
        assertEquals(1, eps.items.size());
        assertEquals(server.base() + "watch/film", eps.items.get(0).url);

        // No seasons: the episodes stand on the title page the info screen kept.
        try (java.io.FileOutputStream out = app.openFileOutput("cached_response_sm.txt", 0)) {
            // Mode 0 overwrites the file, so this kept page replaces whatever an earlier test
            // wrote.
            out.write("<div class='episodes'><a href='/ep/sm1'>Episode 1</a></div>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        Episeod_Activity_SM single = Robolectric.buildActivity(Episeod_Activity_SM.class,
                intent(Episeod_Activity_SM.class, server.base() + "series/tom", "Tom").putExtra("finalSeason_count", "0")).setup().get();
        // Unlike the film case, this path fills its list asynchronously, so the test waits for the
        // adapter.
        SiteFlow.await(() -> single.adapter != null);
        assertEquals(server.base() + "ep/sm1", single.items.get(0).url);
    }

    @Test
    public void aSeriesOfTenSeasonsListsItsSeasons() throws Exception {
        try (java.io.FileOutputStream out = app.openFileOutput("cached_response_sm.txt", 0)) {
            // The kept page lists exactly one season link.
            out.write("<div class='Seasons--Episodes'><div class='List--Seasons--Episodes'><a href='/season/1/'>موسم 1</a></div></div>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        Episeod_Activity_SM eps = Robolectric.buildActivity(Episeod_Activity_SM.class,
                intent(Episeod_Activity_SM.class, server.base() + "series/tom", "Tom").putExtra("finalSeason_count", "10")).setup().get();
        // Even with a count of "10", the spinner holds the one season link found on the kept page;
        // it is filled by the time setup returns.
        assertEquals(1, eps.episodeSpinner.getAdapter().getCount());
    }

    @Test
    public void serverSettingsThatCantBeReadAreAskedAgainThenShowRetry() throws Exception {
        // Routes the fixed settings address under none/, where the settings file cannot be read.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base() + "none/");
        Server_Activity_SM screen = Robolectric.buildActivity(Server_Activity_SM.class,
                new Intent(app, Server_Activity_SM.class).putExtra("detailUrl", server.base() + "ep/sm1")).setup().get();
        SiteFlow.await(() -> screen.checkLayout.getVisibility() == View.VISIBLE);
        // Four requests: the first attempt and three more before the retry layout shows.
        assertEquals(4, server.requests("none/uploads/server_web_sm.json"));
        // The episode page is not requested at all while the settings are missing.
        assertEquals(0, server.requests("ep/sm1"));
    }
}
