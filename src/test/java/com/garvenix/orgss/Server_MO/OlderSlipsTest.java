/*
 * Exercises the older app under Robolectric as a user would. The tests cover the launcher's effect
 * on the night mode, the server sheet's labels and how they reach the server button, and a
 * favorite saved on the RO info screen that opens the same info again. The first two tests serve
 * remote texts from a local RemoteFiles server via ConfigLoader's base property. reset clears that
 * property and restores the night mode, because both are process-wide and would leak into later
 * tests.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.Favorite_Activity;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.Splach_Screen;
import com.garvenix.orgss.Server_RO.Activity.Info_Activity_RO;

import java.util.HashSet;
import java.util.Set;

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

/** The older app's start, server sheet and favorites as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OlderSlipsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read when JUnit creates the test instance, before the test body runs, so it holds the night
     * mode the test started with.
     */
    private final int nightMode = AppCompatDelegate.getDefaultNightMode();

    @After
    public void reset() {
        System.clearProperty(ConfigLoader.BASE_PROPERTY);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    @Test
    public void theLauncherLeavesTheNightModeAloneWhenNoDarkThemeWasChosen() throws Exception {
        try (RemoteFiles remote = new RemoteFiles(folder.getRoot().toPath())) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            // Starting from UNSPECIFIED makes any change visible: the assert fails if the splash
            // sets a mode of its own when no dark theme was chosen.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            Application app = RuntimeEnvironment.getApplication();
            // This is the same MAIN/LAUNCHER intent the home screen sends, limited to this
            // package.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            Robolectric.buildActivity(Splach_Screen.class, launcher).setup();
            assertEquals(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void theServerSheetNamesEachServerAsTheButtonDoes() throws Exception {
        try (RemoteFiles remote = new RemoteFiles(folder.getRoot().toPath())) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The click comes first so the sheet and its name views exist when the listener is
            // read.
            main.homeApiFab.performClick();
            ServerClickListener servers = (ServerClickListener) shadowOf(main.homeApiFab).getOnClickListener();
            Set<String> names = new HashSet<>();
            // Every label must have text that is not blank after trimming. The set drops repeats,
            // so a size of 20 means all 20 collected labels differ.
            for (TextView name : servers.names) {
                assertFalse(name.getText().toString().trim().isEmpty());
                names.add(name.getText().toString());
            }
            assertEquals(20, names.size());
            TextView ro = servers.sheet.findViewById(R.id.name_server_ro);
            ro.performClick();
            // After picking ro, the button must show that same name. The button's text may break
            // across lines, so runs of whitespace are collapsed to single spaces before comparing.
            assertEquals(ro.getText().toString(), main.homeApiFab.getText().toString().replaceAll("\\s+", " "));
        }
    }

    @Test
    public void aFavoriteSavedOnRoOpensItsInfoAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Info_Activity_RO.class)
                .putExtra("title", "Up").putExtra("image", "http://127.0.0.1:9/i.jpg")
                .putExtra("detailUrl", "http://127.0.0.1:9/title/3").putExtra("type", "series").putExtra("year", "2020")
                .putExtra("count_eps", "12").putExtra("description", "A story").putExtra("genres", "drama");
        Info_Activity_RO info = Robolectric.buildActivity(Info_Activity_RO.class, intent).setup().get();
        // Tapping the favorite image on this info screen saves the title with the extras it was
        // opened with.
        info.favoriteImage.performClick();

        Favorite_Activity favorites = Robolectric.buildActivity(Favorite_Activity.class).setup().get();
        // Measuring and laying out the list in a 1000 x 1000 box makes it create its row views, so
        // getChildAt(0) has a row to click.
        favorites.recyclerView.measure(0, 0);
        favorites.recyclerView.layout(0, 0, 1000, 1000);
        favorites.recyclerView.getChildAt(0).performClick();
        // The Intent the row click starts is fed into a new Info_Activity_RO. The checks then show
        // that detailUrl, type and description survive the round trip through the favorites store.
        Intent open = shadowOf(favorites).getNextStartedActivity();
        assertEquals(Info_Activity_RO.class.getName(), open.getComponent().getClassName());
        Info_Activity_RO again = Robolectric.buildActivity(Info_Activity_RO.class, open).setup().get();
        assertEquals("http://127.0.0.1:9/title/3", again.detailUrl);
        assertEquals("series", again.type);
        assertEquals("A story", again.description);
    }
}
