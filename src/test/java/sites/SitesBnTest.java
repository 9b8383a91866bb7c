/*
 * Walks the BN screens in Robolectric against a SiteServer rooted at /sites/bn. The main test goes
 * from the list through info, episodes and servers to the player intent, then runs a search; a
 * second test opens info for a page that is not served. Each screen is built from the intent the
 * previous one started, and each test sets the site key in the application's timeTracker before
 * any screen exists. Screens are not torn down after a test; only the server is closed.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.Episeod_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.SearchActivity_BN;
import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import fc.ServerAdapter;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import hc.TitleItem;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The site screens of BN against the site stand-in: list, info, episodes, search, servers, play. */
@RunWith(RobolectricTestRunner.class)
public class SitesBnTest {
    private SiteServer server;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), 0);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Polls up to 500 rounds, each running everything queued on the main looper and then sleeping
     * 10 ms, so about five seconds plus idle time; assertTrue fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * mainUrl is always the server's base, while detailUrl may be relative (cat/cartoon), absolute
     * (title/9) or null (search), and every screen gets the same title.
     */
    private Intent intent(Class<?> screen, String detailUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("mainUrl", server.base());
        intent.putExtra("detailUrl", detailUrl);
        intent.putExtra("title", "Tom and Jerry");
        return intent;
    }

    @Test
    public void listInfoEpisodesServersLeadToThePlayerAndSearchFindsTheTitle() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).timeTracker = new AppData(new JSONObject().put("arabictoons", server.base()));
        ((MyApplication) RuntimeEnvironment.getApplication()).sessionHelper = new AppConfig(new JSONObject().put("serverBnCheckMode", "1").put("serverBnCheckPassword", ".m3u8"));
        // The list is given a relative category path, and the adapter becoming non-null is the
        // sign that the page was parsed.
        List_Activity_BN list = Robolectric.buildActivity(List_Activity_BN.class, intent(List_Activity_BN.class, "cat/cartoon")).setup().get();
        await(() -> list.recyclerView.getAdapter() != null);
        assertEquals(2, list.recyclerView.getAdapter().getItemCount());
        // The second title's type field reads "2" from the listing.
        assertEquals("2", ((TitleItem) list.items.get(1)).type);
        list.adapter.open((TitleItem) list.items.get(0));

        Info_Activity_BN info = Robolectric.buildActivity(Info_Activity_BN.class, shadowOf(list).getNextStartedActivity()).setup().get();
        await(() -> "A cat chases a mouse.".contentEquals(info.story.getText()));
        assertEquals("Comedy", info.catTxt.getText().toString());
        // The episodes button is found by id and clicked, and the info screen answers by starting
        // the episode screen with the title's absolute address.
        info.findViewById(R.id.eps_btn).performClick();

        Intent episodes = shadowOf(info).getNextStartedActivity();
        assertEquals(server.base() + "title/1", episodes.getStringExtra("detailUrl"));
        Episeod_Activity_BN eps = Robolectric.buildActivity(Episeod_Activity_BN.class, episodes).setup().get();
        await(() -> eps.adapter != null);
        assertEquals(2, eps.items.size());
        assertEquals("Episode 1", eps.items.get(0).title);
        eps.adapter.open(eps.items.get(0));

        Intent servers = shadowOf(eps).getNextStartedActivity();
        assertEquals(server.base() + "ep/1", servers.getStringExtra("detailUrl"));
        Server_Activity_BN screen = Robolectric.buildActivity(Server_Activity_BN.class, servers).setup().get();
        // Both server rows must be in the adapter before the list is laid out.
        await(() -> screen.videoList.getAdapter() != null && screen.videoList.getAdapter().getItemCount() == 2);
        // A RecyclerView creates its row views only during layout, so measuring and laying it out
        // in a 1000 by 1000 box is what makes getChildAt(0) return the first row to click.
        screen.videoList.measure(0, 0);
        screen.videoList.layout(0, 0, 1000, 1000);
        screen.videoList.getChildAt(0).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(ServerAdapter.PLAYER, play.getComponent().getClassName());
        assertEquals(server.base() + "media/1.m3u8", play.getStringExtra("uri"));
        // The player is sent the episode page as its referer.
        assertEquals(server.base() + "ep/1", play.getStringExtra("referer"));

        SearchActivity_BN search = Robolectric.buildActivity(SearchActivity_BN.class, intent(SearchActivity_BN.class, null)).setup().get();
        // Idling lets the toolbar menu be created before the search item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        // Submitting the query starts the search; the adapter becoming non-null marks the results
        // as shown.
        await(() -> search.adapter != null);
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
    }

    @Test
    public void infoWithAMissingPageShowsRetry() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).timeTracker = new AppData(new JSONObject().put("arabictoons", server.base()));
        // Nothing is served at title/9, so the info screen shows textHome instead of the story.
        Info_Activity_BN info = Robolectric.buildActivity(Info_Activity_BN.class, intent(Info_Activity_BN.class, server.base() + "title/9")).setup().get();
        await(() -> info.textHome.getVisibility() == android.view.View.VISIBLE);
    }
}
