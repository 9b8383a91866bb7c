/*
 * Applies the saved day/night choice before the activity is built, then shows the about screen,
 * ties two check boxes to stored settings and wires two text links. The boxes pass their changes
 * to CheckedListener and the links pass their taps to AboutClickListener, each made with this
 * activity and its own index.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import j1.ViewUtils;

import window.WindowUtils;

import listeners.AboutClickListener;
import listeners.CheckedListener;

public class About_Activity extends AppCompatActivity {

    public CheckBox modeThemeBox;
    public CheckBox tachiraBox;
    public SharedPreferences settingsPrefs;
    public SharedPreferences nightPrefs;
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        settingsPrefs = getSharedPreferences("f", MODE_PRIVATE);
        // Any stored value other than 1 takes the else branch and picks night mode, including the
        // default 3 used when nothing is saved. 1 and 2 are the AppCompatDelegate values for night
        // off and night on.
        int savedMode = settingsPrefs.getInt("smh", 3);
        if (savedMode == 1) {
            AppCompatDelegate.setDefaultNightMode(1);
        } else {
            AppCompatDelegate.setDefaultNightMode(2);
        }
        // Night mode is set before super.onCreate so it is already in effect when the activity is
        // created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(25, findViewById(android.R.id.content));
        }
        modeThemeBox = findViewById(R.id.mode_theme);
        // Checked means the night branch above was taken.
        modeThemeBox.setChecked(savedMode != 1);
        modeThemeBox.setOnCheckedChangeListener(new CheckedListener(this, 0));

        tachiraBox = findViewById(R.id.Tachira);
        nightPrefs = getSharedPreferences("night", MODE_PRIVATE);
        // This box reads a separate preferences file. It is checked when night_mode is true, which
        // is also the default when the key is unset; when false it keeps whatever state the layout
        // gives it.
        Boolean isNightMode = nightPrefs.getBoolean("night_mode", true);
        if (isNightMode == true) {
            tachiraBox.setChecked(true);
        }
        tachiraBox.setOnCheckedChangeListener(new CheckedListener(this, 1));
        TextView shareAppsView = findViewById(R.id.share_apps);
        shareAppsView.setOnClickListener(new AboutClickListener(this, 0));
        TextView sequenceView = findViewById(R.id.seq);
        sequenceView.setOnClickListener(new AboutClickListener(this, 1));
    }
    public void back_about(View v) {
        finish();
    }
}
