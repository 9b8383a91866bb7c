/*
 * Drives Splach_Screen under Robolectric against a local RemoteFiles server. Each test starts that
 * server on a fresh temporary folder, with ConfigLoader's base property pointed at it. launch
 * first checks that the manifest routes MAIN/LAUNCHER to the splash, then builds it. answer writes
 * the update reply, marks a later launch and waits for the splash to settle. The tests then read
 * which outcome the reply caused: the download prompt, the main screen, the maintenance text or
 * the retry label.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.Splach_Screen;

import java.nio.file.Files;
import java.nio.file.Path;

import n7.ConfigLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.RemoteFiles;

/** The launcher and the splash screen's decision on the remote text. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opened in serveRemoteTexts and closed in stopServing, so every test gets its own server over
     * its own folder.
     */
    private RemoteFiles remote;

    /** The splash's remote texts come from the stand-in, which serves the files the test writes. */
    @Before
    public void serveRemoteTexts() throws Exception {
        remote = new RemoteFiles(folder.getRoot().toPath());
        System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
    }

    @After
    public void stopServing() {
        // Both steps run after every test, so no later test reads a base URL whose server has
        // closed.
        remote.close();
        System.clearProperty(ConfigLoader.BASE_PROPERTY);
    }

    private Splach_Screen launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The older app's entry is one of the launcher's (the newer app's SplashActivity is the other).
        assertTrue(app.getPackageManager().queryIntentActivities(intent, 0).stream()
                .anyMatch(launcher -> launcher.activityInfo.name.equals(Splach_Screen.class.getName())));
        return Robolectric.buildActivity(Splach_Screen.class, intent).setup().get();
    }

    /**
     * A later launch (the "con" mark set by an earlier one): the splash fetches the update text
     * itself, which the stand-in answers with the given text, or with 404 when it is null.
     */
    private Splach_Screen answer(String updateText) throws Exception {
        if (updateText != null) {
            // The reply file sits at this path under the served root, which is where the splash's
            // update fetch is answered from.
            Path file = folder.getRoot().toPath().resolve("updates.example/app/update_direct.txt");
            Files.createDirectories(file.getParent());
            Files.write(file, updateText.getBytes("UTF-8"));
        }
        // Prefs mode 0 is Context.MODE_PRIVATE. commit writes before launch, so the splash reads
        // the mark as it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("star", 0).edit().putString("con", "1").commit();
        Splach_Screen splash = launch();
        // Waits up to 400 x 50 ms, about 20 s. It stops at the first sign of an outcome: a label
        // on the update button (download or retry), a started activity, or the maintenance text in
        // updateText.
        for (int i = 0; i < 400 && splash.updateButton.getText().length() == 0
                && shadowOf(splash).peekNextStartedActivity() == null && !splash.updateText.getText().toString().contains("الصيانه"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return splash;
    }

    @Test
    public void launcherOpensTheSplashWithItsLayoutUnderTheManifestsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Splach_Screen splash = launch();
        assertFalse(splash.isFinishing());
        // Finding both views shows that the splash inflated its own layout, and the update control
        // is a Button.
        assertTrue(splash.findViewById(R.id.liner_splach) != null);
        assertTrue(splash.findViewById(R.id.but_update) instanceof Button);
    }

    @Test
    public void updateReplyShowsTheDownloadPrompt() throws Exception {
        // The reply "update" shows the download label and starts no activity.
        Splach_Screen splash = answer("update");
        assertEquals(View.VISIBLE, splash.updateButton.getVisibility());
        assertEquals(splash.getString(R.string.download), splash.updateButton.getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void plainReplyOpensTheMainScreen() throws Exception {
        // A plain reply such as "ok" starts MainActivity and finishes the splash.
        Splach_Screen splash = answer("ok");
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void maintenanceReplyStays() throws Exception {
        // The reply "rest" keeps the splash open with the maintenance text and starts nothing.
        Splach_Screen splash = answer("rest");
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(((TextView) splash.findViewById(R.id.text_update)).getText().toString().contains("الصيانه"));
    }

    @Test
    public void failedFetchShowsTheRetryState() throws Exception {
        // A failed fetch leaves the button on the check_another label and starts no activity.
        Splach_Screen splash = answer(null);
        assertEquals(splash.getString(R.string.check_another), splash.updateButton.getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
