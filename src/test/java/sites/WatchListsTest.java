package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;
import com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.List_Activity_FS;
import com.garvenix.orgss.Server_MO.Activity.Favorite_Activity;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.Tab_Layout;

import fc.GridSpanHandler;

import hc.SiteHttp;

import java.nio.file.Paths;

import n7.ConfigLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;

import rd.WatchListFragment;

import stubs.server.RemoteFiles;

/**
 * From the launcher, a title's info screen: its heart puts the title in the favorites and takes it
 * out again, its list menu puts it in a watch list; the settings' favorites and watch list show it
 * and open its info screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WatchListsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set in serve and closed in stop.
     */
    private SiteServer server;
    private RemoteFiles remote;
    /**
     * Set by openTitle and read by settings, which works the launcher's own bottom navigation.
     */
    private MainActivity main;
    /**
     * Set only by openBn; the FS test keeps its screen in a local instead.
     */
    private Info_Activity_BN info;
    /**
     * The first title's detail address, server base plus "title/1"; the favorite key and the
     * "detailUrl" extras are compared with it.
     */
    private String url;

    @Before
    public void serve() throws Exception {
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), 0);
        // Both properties are set here, before any test launches a screen, and stop clears them so
        // the next test starts without them.
        System.setProperty(SiteHttp.HOST_PROPERTY, server.base());
        remote = new RemoteFiles(folder.getRoot().toPath());
        System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
        url = server.base() + "title/1";
    }

    /** From the launcher, the site's first section and its first title: the title's info screen, once loaded. */
    private <T extends Activity> T openTitle(String serverKey, int serverName, String site, JSONObject settings,
            Class<? extends Activity> lister, Class<T> screen) throws Exception {
        // One section, "Cartoon" at cat/cartoon, stored under "sections_" plus the site, for
        // example sections_bn, so the list screen has a first section to show.
        settings.put("sections_" + site, new JSONArray().put(new JSONObject().put("title", "Cartoon").put("detailUrl", "cat/cartoon")));
        main = SiteFlow.launch(folder.getRoot().toPath(), new JSONObject().put(serverKey, server.base()), settings);
        // openSection gives the intent for the section's list screen; setup runs it through
        // create, start and resume.
        Activity list = Robolectric.buildActivity(lister, SiteFlow.openSection(main, serverName)).setup().get();
        // The cards arrive asynchronously, so this waits until the grid has at least one row
        // before reading its adapter.
        SiteFlow.await(() -> SiteFlow.count(list, R.id.recyclerView) > 0);
        GridSpanHandler cards = (GridSpanHandler) ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter();
        // Opening the adapter's first item starts the info screen; the next line takes that
        // started intent off the list screen's shadow.
        cards.open(cards.items.get(0));
        T title = Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivity()).setup().get();
        // The favorite image turning visible is taken as the sign that the title's info has
        // loaded.
        SiteFlow.await(() -> title.findViewById(R.id.favImg).getVisibility() == View.VISIBLE);
        return title;
    }

    private void openBn() throws Exception {
        // The BN site's server key and settings; the two check values are passed as they stand.
        info = openTitle("arabictoons", R.id.name_server_bn, "bn", new JSONObject().put("serverBnCheckMode", "1")
                .put("serverBnCheckPassword", ".m3u8"), List_Activity_BN.class, Info_Activity_BN.class);
    }

    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        System.clearProperty(ConfigLoader.BASE_PROPERTY);
        server.close();
        remote.close();
    }

    /** The settings body's row opens its screen. */
    private <T extends Activity> T settings(int row, Class<T> screen) {
        // The settings tab is selected first so that its rows exist before one is clicked.
        main.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        main.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the first card of a grid: the info screen it opens. */
    private static Intent openFirst(Activity screen, RecyclerView grid, Class<?> info) {
        // Measuring and laying out the grid makes it create its child views; without this
        // getChildAt(0) returns null and there is nothing to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The tap must have started the expected info screen class, or the test fails here.
        assertEquals(info.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void theHeartKeepsTheTitleInTheFavorites() throws Exception {
        openBn();
        // The heart shows with its word, the two alone in their row.
        android.view.ViewGroup heart = (android.view.ViewGroup) info.fav.getParent();
        // The heart's parent row must be shown and hold exactly two children, the word and the
        // heart.
        assertTrue(heart.isShown() && heart.getChildCount() == 2);
        assertEquals(info.getString(R.string.older_info_favorite), ((android.widget.TextView) heart.getChildAt(0)).getText().toString());
        info.fav.performClick();
        // The heart stores its state in the "go2" preferences under the title's address: "1" once
        // it is marked, "0" once it is cleared.
        assertEquals("1", info.getSharedPreferences("go2", Context.MODE_PRIVATE).getString(url, ""));
        Favorite_Activity favorites = settings(R.id.settings_favorites, Favorite_Activity.class);
        assertEquals(1, favorites.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, favorites.emptyLayout.getVisibility());
        Intent open = openFirst(favorites, favorites.recyclerView, Info_Activity_BN.class);
        assertEquals(url, open.getStringExtra("detailUrl"));
        // A second info screen, built from the favorites' intent, is used so the removal is tested
        // from the screen the favorites open.
        Info_Activity_BN again = Robolectric.buildActivity(Info_Activity_BN.class, open).setup().get();

        again.fav.performClick();
        // The value is read through the first screen, which shares the same preferences file, so
        // the second screen's click is what it sees.
        assertEquals("0", info.getSharedPreferences("go2", Context.MODE_PRIVATE).getString(url, ""));
        favorites = settings(R.id.settings_favorites, Favorite_Activity.class);
        // With no favorite left, the empty layout is shown and its first child carries some text.
        assertTrue(favorites.emptyLayout.isShown() && ((android.widget.TextView) ((android.view.ViewGroup) favorites.emptyLayout).getChildAt(0)).getText().length() > 0);
    }

    @Test
    public void theListMenuPutsTheTitleInAWatchList() throws Exception {
        openBn();
        // A positive height shows the list menu was laid out, not merely present.
        assertTrue(info.list_menu.isShown() && info.list_menu.getHeight() > 0);
        info.list_menu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu_list item, as a tap on that entry
        // would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_list));
        // Idling the main looper lets the dialog fragment's transaction run, so it is in the
        // fragment manager below.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is taken as the info screen's first fragment; clicking its list at position 1
        // picks the second entry.
        DialogFragment menu = (DialogFragment) info.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 1, 1);

        Tab_Layout tabs = settings(R.id.settings_watch_list, Tab_Layout.class);
        tabs.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The second entry lands in the tab at index 1 only; the tab at index 2 stays empty.
        assertEquals(0, ((WatchListFragment) tabs.t.getItem(2)).recyclerView.getAdapter().getItemCount());
        RecyclerView watched = ((WatchListFragment) tabs.t.getItem(1)).recyclerView;
        assertEquals(1, watched.getAdapter().getItemCount());
        assertEquals(url, openFirst(tabs, watched, Info_Activity_BN.class).getStringExtra("detailUrl"));
        // A long click on the row takes the title back out of the list, and the adapter count
        // drops to zero at once.
        watched.getChildAt(0).performLongClick();
        assertEquals(0, watched.getAdapter().getItemCount());
        // The list now empty says so at once.
        android.widget.TextView empty = ((View) watched.getParent()).findViewById(R.id.empty_list);
        // The empty message sits beside the grid in the same parent view and must be shown with
        // some text.
        assertTrue(empty.isShown() && empty.getText().length() > 0);
    }

    /** FS's own heart (its first-commit lambda) keeps its mark, and the favorites follow it. */
    @Test
    public void fsOwnHeartKeepsTheTitleInTheFavorites() throws Exception {
        // The FS site's server key and settings, passed as they stand.
        Info_Activity_FS fs = openTitle("fasel", R.id.name_server_fs, "fs", new JSONObject().put("playerType", "1")
                .put("serverTypeFlag", "1").put("proxyCheckMode1", "check").put("urlPrefix", "").put("checkproxy_fs", "check"),
                List_Activity_FS.class, Info_Activity_FS.class);
        fs.favoriteImage.performClick();
        Favorite_Activity favorites = settings(R.id.settings_favorites, Favorite_Activity.class);
        assertEquals(url, openFirst(favorites, favorites.recyclerView, Info_Activity_FS.class).getStringExtra("detailUrl"));
        // A second click on the same heart clears the mark, so the favorites screen reopened after
        // it shows its empty layout.
        fs.favoriteImage.performClick();
        favorites = settings(R.id.settings_favorites, Favorite_Activity.class);
        assertEquals(View.VISIBLE, favorites.emptyLayout.getVisibility());
    }
}
