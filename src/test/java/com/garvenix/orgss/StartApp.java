package com.garvenix.orgss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.ApiServer;

import com.garvenix.orgs.data.remote.ServerConfigManager;

import hc.SiteHttp;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import n7.ConfigLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import sites.SiteServer;
import stubs.server.RemoteFiles;

/**
 * Starts the app the way Android would: the manifest's Application (made by the runner), then each
 * activity that answers MAIN/LAUNCHER (the older app's and the newer app's), followed to the main
 * screen it opens. The stand-ins run on 127.0.0.1 and the app's settings point at them: the remote
 * texts and server list (src/test/resources/remote, or -Dstartapp.data=DIR), the sites
 * (src/test/resources/sites, or -Dstartapp.sites=DIR) and the API (stubs/server/api/data, or
 * -Dstartapp.api=DIR). Prints the texts each launcher and main screen show and writes a screenshot of
 * each main screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
// A phone's screen (1080 x 1920 pixels), so the window is laid out at the screenshot's size.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path data = Paths.get(System.getProperty("startapp.data", "src/test/resources/remote")).toAbsolutePath();
        Path sites = Paths.get(System.getProperty("startapp.sites", "src/test/resources/sites")).toAbsolutePath();
        Path apiData = Paths.get(System.getProperty("startapp.api", "stubs/server/api/data")).toAbsolutePath();
        ApiServer api = new ApiServer(apiData, 0).start();
        try (RemoteFiles remote = new RemoteFiles(data); SiteServer site = new SiteServer(sites, 0)) {
            System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
            System.setProperty(SiteHttp.HOST_PROPERTY, site.base());
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
                    .putString("saved_api_base_v2", api.baseUrl()).commit();
            ServerConfigManager.INSTANCE.load(app);
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Stand-ins: remote texts " + remote.baseUrl() + ", sites " + site.base() + ", API " + api.baseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(launch, 0)) {
                System.out.println("Launcher: " + launcher.activityInfo.name);
                Intent intent = new Intent(launch).setClassName(app, launcher.activityInfo.name);
                ActivityController<? extends Activity> launched = follow(intent);
                Activity start = launched.get();
                printTexts(start.getWindow().getDecorView());
                Intent next = shadowOf(start).getNextStartedActivity();
                System.out.println("Opens next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
                if (next == null) {
                    launched.pause().stop().destroy();
                    continue;
                }
                ActivityController<? extends Activity> opened = follow(next);
                Activity main = opened.get();
                View root = main.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Main screen: " + main.getClass().getName());
                printTexts(root);
                String shot = "target/" + main.getClass().getName() + ".png";
                Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                new java.io.File("target").mkdirs();
                try (OutputStream out = new FileOutputStream(shot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: " + shot);
                // The user leaves the app before the next launcher entry is tapped.
                opened.pause().stop().destroy();
                launched.stop().destroy();
            }
        } finally {
            api.stop();
            System.clearProperty(ConfigLoader.BASE_PROPERTY);
            System.clearProperty(SiteHttp.HOST_PROPERTY);
        }
    }

    /** Starts the activity the intent names and lets its fetches, timers and replies run (8 s at most). */
    private static ActivityController<? extends Activity> follow(Intent intent) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Only what this activity starts is followed.
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        for (int i = 0; i < 80 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return controller;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
