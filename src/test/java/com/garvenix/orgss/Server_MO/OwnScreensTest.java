/*
 * Builds three of the older app's own screens under Robolectric and acts on their controls. The
 * about screen's two switches are checked through the preferences they write and the global night
 * mode. Its share entry is checked through the Intent it starts. The contact screen's link row and
 * back button are checked, and the watch-list screen's tabs and starting tab are read. Each test
 * builds a fresh activity.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import androidx.appcompat.app.AppCompatDelegate;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.About_Activity;
import com.garvenix.orgss.Server_MO.Activity.Auth_Activity;
import com.garvenix.orgss.Server_MO.Activity.Tab_Layout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The about screen's switches and share entry, the contact screen's rows and the watch-list tabs. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OwnScreensTest {

    @Test
    public void aboutTurnsTheNightThemeOffAndSharesTheAppLink() throws Exception {
        // The dark mode the screen sets on a first open is put in force first, with no earlier
        // test's screens left to follow it: Robolectric can't recreate a screen while it starts.
        Field active = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        active.setAccessible(true);
        ((java.util.Collection<?>) active.get(null)).clear();
        // With MODE_NIGHT_YES in force before the screen is built, its theme box starts checked,
        // as the first assert expects.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        About_Activity about = Robolectric.buildActivity(About_Activity.class).setup().get();
        assertTrue(about.modeThemeBox.isChecked());
        // Unchecking the theme box writes 1 under smh in prefs f and switches AppCompat to
        // MODE_NIGHT_NO. The read default of 3 makes the assert fail if nothing was written.
        about.modeThemeBox.setChecked(false);
        assertEquals(1, about.getSharedPreferences("f", Context.MODE_PRIVATE).getInt("smh", 3));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The second switch stores false under night_mode. The read default of true makes the
        // assert fail if the switch wrote nothing.
        about.tachiraBox.setChecked(false);
        assertEquals(false, about.getSharedPreferences("night", Context.MODE_PRIVATE).getBoolean("night_mode", true));

        about.findViewById(R.id.share_apps).performClick();
        // The share entry starts an Intent that wraps the send Intent in EXTRA_INTENT. The text of
        // that send Intent must end with id= followed by the package name.
        Intent send = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + about.getPackageName()));
    }

    @Test
    public void contactRowsOpenTheirLinksAndBackCloses() {
        Auth_Activity contact = Robolectric.buildActivity(Auth_Activity.class).setup().get();
        contact.telegramLayout.performClick();
        Intent open = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The row opens a VIEW Intent whose host is checked. The back image must finish the
        // screen.
        assertEquals("t.me", open.getData().getHost());
        contact.backImage.performClick();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void watchListsOpenOnTheThirdTab() {
        Tab_Layout tabs = Robolectric.buildActivity(Tab_Layout.class).setup().get();
        assertEquals(5, tabs.tabLayout.getTabCount());
        // Five tabs open at index 2, the third. The selected tab's label is compared with the text
        // the layout gives that tab.
        assertEquals(2, tabs.viewPager.getCurrentItem());
        assertEquals("اشاهدها حاليا", tabs.tabLayout.getTabAt(tabs.tabLayout.getSelectedTabPosition()).getText());
    }
}
