/*
 * Drives MainActivity under Robolectric against a local RemoteFiles server. Each test starts that
 * server over its own temporary folder and points ConfigLoader's base property at it before
 * building the screen. The tests then check which server layouts the fetched server list makes
 * visible. They also check how picking a server, leaving Home and coming back move
 * fragmentSwitcher.current and the saved LAST_FRAGMENT. The property is process-wide, so every
 * test depends on clearBase running after it.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import n7.ConfigLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import listeners.ServerClickListener;

import stubs.server.RemoteFiles;

/** The main screen loads the server list, shows the servers it names and switches between them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearBase() {
        // The RemoteFiles server closes at the end of each try block. Clearing the property keeps
        // a later test from reading the base URL of a server that is gone.
        System.clearProperty(ConfigLoader.BASE_PROPERTY);
    }

    @Test
    public void listsTheServersOfTheServerList() throws Exception {
        Path root = folder.getRoot().toPath();
        // One entry has a URL and one is empty. The asserts below expect the server with the empty
        // URL to be hidden.
        Files.write(root.resolve("servers.json"), "{\"timemovies\":\"https://a.example/\",\"wecima\":\"\"}".getBytes("UTF-8"));
        try (RemoteFiles remote = new RemoteFiles(root)) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            // Polls up to 400 times, 50 ms apart (about 20 s), until the application's timeTracker
            // stops being null. Each pass idles the main looper so that work posted there can run.
            for (int i = 0; i < 400 && app.timeTracker == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more idle runs anything still queued, such as visibility changes, before the
            // asserts read the layouts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://a.example/", app.timeTracker.timeMovies);
            assertEquals(View.VISIBLE, main.timeMoviesLayout.getVisibility());
            assertEquals(View.GONE, main.wecimaLayout.getVisibility());
        }
    }

    @Test
    public void pickingAServerSelectsItAndTheNavigationLeavesAndRestoresIt() throws Exception {
        // No files are written here, so the server answers from an empty folder, yet the screen
        // must still come up and offer its servers.
        try (RemoteFiles remote = new RemoteFiles(folder.getRoot().toPath())) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The listener behind the server button is read through its shadow so the test can
            // inspect the sheet before and after the click.
            ServerClickListener servers = (ServerClickListener) shadowOf(main.homeApiFab).getOnClickListener();
            // The body takes the screen above the server button and the tabs; the sheet shows only in its dialog.
            assertTrue(main.bodyContainer.getHeight() > main.getWindow().getDecorView().getHeight() / 2);
            assertFalse(servers.sheet.isShown());
            main.homeApiFab.performClick();
            assertTrue(servers.sheet.isShown());
            // Picking the zo entry selects fragment 18 and also writes 18 under LAST_FRAGMENT in
            // SHARED_PREFS.
            servers.sheet.findViewById(R.id.name_server_zo).performClick();
            assertEquals(18, main.fragmentSwitcher.current);
            assertEquals(View.VISIBLE, main.checkSixteen.getVisibility());
            assertEquals(18, main.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).getInt("LAST_FRAGMENT", -1));

            // Leaving Home for Search switches to fragment 1 and makes the server button
            // INVISIBLE, not GONE. Returning to Home brings back the earlier pick, 18, not a
            // default.
            main.bottomNavigation.setSelectedItemId(R.id.nav_search);
            assertEquals(1, main.fragmentSwitcher.current);
            assertEquals(View.INVISIBLE, main.homeApiFab.getVisibility());
            main.bottomNavigation.setSelectedItemId(R.id.nav_Home);
            assertEquals(18, main.fragmentSwitcher.current);
            assertEquals(View.VISIBLE, main.homeApiFab.getVisibility());
        }
    }

    @Test
    public void aSavedServerIdOutsideTheListFallsBackToTheDefaultServer() throws Exception {
        try (RemoteFiles remote = new RemoteFiles(folder.getRoot().toPath())) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            Context app = RuntimeEnvironment.getApplication();
            // First=1 in SHARED marks an earlier launch, so the saved LAST_FRAGMENT of 2 is
            // consulted. That id is outside the offered servers, so the screen falls back to
            // DEFAULT_SERVER.
            app.getSharedPreferences("SHARED", Context.MODE_PRIVATE).edit().putInt("First", 1).commit();
            app.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit().putInt("LAST_FRAGMENT", 2).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(MainActivity.DEFAULT_SERVER, main.fragmentSwitcher.current);
        }
    }
}
