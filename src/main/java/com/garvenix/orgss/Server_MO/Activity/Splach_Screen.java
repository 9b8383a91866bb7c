/*
 * Gates app start. onCreate applies the saved night-mode choice and finishes at once unless the
 * manifest's application class name contains the expected class. It then runs root checks in
 * sequence, stopping at the first hit, and shows a root message if any check fires. On a device
 * that passes, it fetches one of two things: an update notice (tag "o") once the "star" prefs hold
 * "con", or two data lists (tags "s" and "m") on first run. handleResponse stores those results in
 * the "star" prefs and either opens MainActivity, shows an update or maintenance prompt, or stays
 * put. Each private check returns false when its input can't be read.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scottyab.rootbeer.RootBeerNative;
import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatDelegate;

import com.scottyab.rootbeer.util.QLog;

import g.RootDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Scanner;

import n7.ConfigLoader;

import od.ButtonClickListener;

import core.BaseActivity;

import td.ConfigCallback;

import z6.ManifestHelper;

public class Splach_Screen extends BaseActivity {
    public static final int NONE_FLAG = 0;
    /**
     * Prefs file "star", which holds the fetched "movie" and "sires" text plus the "con" and
     * "videogo" flags.
     */
    public SharedPreferences starPrefs;
    /**
     * Prefs file "f", read here only for the "smh" night-mode setting.
     */
    public SharedPreferences appPrefs;
    public Button updateButton;
    public TextView updateText;
    public LinearLayout splashLayout;
    public String applicationClassName;


    @Override
    public final int getLayoutResId() {
        return R.layout.activity_splach_screen;
    }

    @Override
    public final void showNoInternet() {
        updateButton.setText(R.string.check_another);
        updateText.setText(R.string.check_it);
        updateButton.setVisibility(View.VISIBLE);
        updateText.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.VISIBLE);
        updateButton.setOnClickListener(new od.ButtonClickListener(this, 1));
    }

    @Override
    public final void handleResponse(String response, String tag) {
        final SharedPreferences.Editor editor = starPrefs.edit();
        // The tags are tested with separate ifs, so each response is matched against all three.
        if (tag.equals("m")) {
            editor.putString("movie", response);
            // Setting "con" makes the next launch take the update-check path instead of refetching
            // the lists.
            editor.putString("con", "1");
            editor.apply();
        }
        if (tag.equals("s")) {
            editor.putString("sires", response);
            editor.putString("con", "1");
            editor.apply();
            // Only the "s" response leaves the splash screen, so the "m" response just stores its
            // data.
            startActivity(new Intent(Splach_Screen.this, MainActivity.class));
            finish();

        }
        if (tag.equals("o")) {
            // The order of the contains checks decides the case: a response holding both "update"
            // and "videogo" is treated as an update.
            if (response.contains("update")) {
                updateButton.setText(getString(R.string.download));
                updateText.setText(getString(R.string.update));
                updateButton.setVisibility(View.VISIBLE);
                updateText.setVisibility(View.VISIBLE);
                splashLayout.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(new od.ButtonClickListener(this, 0));
            } else if (response.contains("videogo")) {
                // This only records the flag; nothing is shown and no activity is started, so the
                // splash screen stays.
                SharedPreferences.Editor edit = starPrefs.edit();
                edit.putString("videogo", "1");
                edit.apply();
            } else if (response.contains("rest")) {
                updateText.setVisibility(View.VISIBLE);
                updateText.setText("التطبيق تحت الصيانه ");
            } else {
                startActivity(new Intent(Splach_Screen.this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        appPrefs = getSharedPreferences("f", MODE_PRIVATE);
        // 1 forces light mode and 2 forces dark mode (AppCompat MODE_NIGHT_NO and MODE_NIGHT_YES);
        // the default 3 matches neither and leaves the default mode unchanged.
        int ser = appPrefs.getInt("smh", 3);
        if (ser == 1) {
            AppCompatDelegate.setDefaultNightMode(1);
        } else {
            if (appPrefs.getInt("smh", 3) == 2)
            {
                AppCompatDelegate.setDefaultNightMode(2);
            }

        }
        applicationClassName = ManifestHelper.getApplicationClassName(this);
        System.out.println("Application class name: " + applicationClassName);
        getWindow().setFlags(1024, 1024);
        starPrefs = getSharedPreferences("star", MODE_PRIVATE);
        starPrefs.getString("style", "").equals("");
        updateButton = (Button) findViewById(R.id.but_update);
        splashLayout = (LinearLayout) findViewById(R.id.liner_splach);
        updateText = (TextView) findViewById(R.id.text_update);
        LinearLayout licens = (LinearLayout) findViewById(R.id.linear5);
        boolean mustRoot = true;

        // A null or different application class name skips everything and finishes the activity.
        if (applicationClassName != null && applicationClassName.contains("com.garvenix.orgss.Server_MO.MyApplication")) {

            final RootDetector rootBeer = new RootDetector(this);
            mustRoot = false;

            // The || chain short-circuits, so later checks, including the shell and native ones,
            // run only while earlier ones return false.
            if (
                    rootBeer.detectRootManagementApps() ||
                            rootBeer.detectPotentiallyDangerousApps() ||
                            rootBeer.checkForBinary("su") ||
                            checkForDangerousProps() ||
                            checkForRWPaths() ||
                            checkForTestKeys() ||
                            checkSuExists() ||
                            checkNativeFeature(rootBeer) ||
                            rootBeer.checkForBinary("magisk")
            ) {
                mustRoot = true;

            }


            if (mustRoot) {
                updateText.setVisibility(View.VISIBLE);
                updateText.setText(R.string.root_msg);
            } else {
                // These two inherited fields are the loader and the callback passed to every fetch
                // below.
                this.episodeNumber = new ConfigLoader(this);
                this.episodeName = new ConfigCallback(this);
                // An empty "con" means no "s" or "m" response has been stored yet.
                if (!this.starPrefs.getString("con", "").equals("")) {
                    // Tag "o" matches the update branch in handleResponse.
                    this.episodeNumber.fetch("https://updates.example/app/update_direct.txt", "o", this.episodeName);
                } else {
                    // The license layout is shown only on this first-run path.
                    licens.setVisibility(View.VISIBLE);
                    this.episodeNumber.fetch("https://raw.githubusercontent.com/example-user/j0/master/k/a/b/x/c/list.txt", "s", this.episodeName);
                    this.episodeNumber.fetch("https://raw.githubusercontent.com/example-user/j0/master/k/a/b/x/c/star.txt", "m", this.episodeName);
                }
            }

        } else {
            finish();
        }
    }

    // Scans getprop output for a debuggable or insecure build.
    private boolean checkForDangerousProps() {
        // Maps each property name to the value that marks a debuggable or insecure build.
        HashMap<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");
        String[] lines;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                // The "\A" delimiter reads the whole output as one token; empty output throws
                // NoSuchElementException, which is caught and yields false.
                lines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (lines == null) {
            return false;
        }
        // Scanning continues after a hit so every matching property is logged.
        boolean found = false;
        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                if (line.contains(key)) {
                    // For a getprop line "[ro.secure]: [0]", the key matches and "[0]" is present,
                    // so it counts as found.
                    String badValue = "[" + dangerousProps.get(key) + "]";
                    if (line.contains(badValue)) {
                        QLog.v(key + " = " + badValue + " detected!");
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    // Scans mount output for system paths mounted read-write.
    private boolean checkForRWPaths() {
        String[] lines;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                lines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (lines == null) {
            return false;
        }
        // The column layout of mount output depends on SDK level, so it is read once here.
        int sdk = Build.VERSION.SDK_INT;
        boolean found = false;
        for (String line : lines) {
            String[] args = line.split(" ");
            // Lines too short for the expected layout are logged and skipped instead of indexing
            // past the array.
            if (sdk <= 23 && args.length < 4 || sdk > 23 && args.length < 6) {
                QLog.e("Error formatting mount line: ".concat(line));
            } else {
                String mountPoint;
                String mountOptions;
                // Above SDK 23, a line like "/dev/block/dm-0 on /system type ext4 (ro,seclabel)"
                // gives args[2]="/system" and args[5]="(ro,seclabel)"; on older SDKs the point and
                // options sit at indexes 1 and 3.
                if (sdk > 23) {
                    mountPoint = args[2];
                    mountOptions = args[5];
                } else {
                    mountPoint = args[1];
                    mountOptions = args[3];
                }
                String[] paths = RootDetector.pathsThatShouldNotBeWritable();
                // Only the first seven entries of the list are compared.
                for (int i = 0; i < 7; i++) {
                    String path = paths[i];
                    if (mountPoint.equalsIgnoreCase(path)) {
                        if (Build.VERSION.SDK_INT > 23) {
                            // Strips the parentheses so "(rw,seclabel)" splits into "rw" and
                            // "seclabel".
                            mountOptions = mountOptions.replace("(", "").replace(")", "");
                        }
                        for (String option : mountOptions.split(",")) {
                            if (option.equalsIgnoreCase("rw")) {
                                QLog.v(path + " path is mounted with rw permissions! " + line);
                                found = true;
                                // This break leaves only the option loop; the remaining paths are
                                // still checked.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Build.TAGS can be null; "test-keys" in it marks a build signed with test keys.
     */
    private boolean checkForTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    // Runs "which su" and treats any output as a found binary.
    private boolean checkSuExists() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; any output at all counts as su being present.
            return reader.readLine() != null;
        } catch (Throwable e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    // Asks the native library to look for su in the known paths.
    private boolean checkNativeFeature(RootDetector rootBeer) {
        // With no native library there is nothing to call, so this check reports no root.
        if (!new RootBeerNative().wasNativeLibraryLoaded()) {
            QLog.e("We could not load the native library to test for root");
            return false;
        }
        String[] paths = RootDetector.getPaths();
        String[] suPaths = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Each search path gets "su" appended directly, so the entries must already end in a
            // separator.
            suPaths[i] = paths[i] + "su";
        }
        RootBeerNative rootBeerNative = new RootBeerNative();
        try {
            rootBeerNative.setLogDebugMessages(rootBeer.loggingEnabled);
            // The native call returns a count of su files found; any positive count means root.
            return rootBeerNative.checkForRoot(suPaths) > 0;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

}
