package listeners;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.garvenix.orgss.Server_MO.Activity.About_Activity;

/**
 * The about screen's two switches. Mode 0 is the theme box: checked stores "smh" 2 and turns the
 * night theme on, unchecked stores 1 and turns it off, the values the screen and the splash read at
 * start. Mode 1 stores the second box under "night_mode", which the screen reads back.
 */
public class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final About_Activity activity;
    public final int mode;

    public CheckedListener(About_Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (mode == 0) {
            int nightMode = isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
            activity.settingsPrefs.edit().putInt("smh", nightMode).apply();
            AppCompatDelegate.setDefaultNightMode(nightMode);
        } else {
            activity.nightPrefs.edit().putBoolean("night_mode", isChecked).apply();
        }
    }
}
