/*
 * Robolectric inflates each layout file in the app's resource folder under AppTheme and reports
 * every one that fails in a single assertion. The folder is found through Robolectric's test
 * config properties on the class path, and a theme wrapper around a plain Application lets themed
 * attributes resolve.
 */
package com.garvenix.orgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Inflates every layout of src/main/res/layout with the app's theme. A plain Application keeps the
 * check on the resources alone; inflating needs no TLS provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LayoutsInflateTest {

    @Test
    public void everyAppLayoutInflatesWithTheAppTheme() throws Exception {
        // The app's res folder stands beside the manifest that app/aapt.sh hands to Robolectric.
        Properties config = new Properties();
        // Robolectric reads this properties file from the class path; its android_merged_manifest
        // entry gives the manifest path.
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File dir = new File(new File(config.getProperty("android_merged_manifest")).getParentFile(), "res/layout");
        String[] files = dir.list();
        // Fails on a missing or empty folder, so the test cannot pass by checking nothing.
        assertTrue("no layouts in " + dir, files != null && files.length > 0);
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        for (String file : files) {
            // The resource name is the file name before its first dot, for example main_list.xml
            // to main_list.
            String name = file.substring(0, file.indexOf('.'));
            // getIdentifier returns 0 for an unknown name; inflating id 0 throws
            // Resources.NotFoundException, which the catch records.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                // A parent lets the root's layout parameters resolve, and attachToRoot false keeps
                // the view out of it.
                View view = inflater.inflate(id, new FrameLayout(context), false);
                if (view == null) {
                    failures.add(name + ": null");
                }
            } catch (RuntimeException e) {
                // The loop follows the cause chain to the innermost exception, which is often the
                // useful one.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + e.getMessage() + " <- " + cause);
            }
        }
        // The message joins every failure, so a single run lists each broken layout.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }
}
