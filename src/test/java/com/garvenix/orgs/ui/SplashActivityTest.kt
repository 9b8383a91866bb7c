/*
 * Checks that the splash screen hands off to the main screen once its intro has played. The launch
 * intent's kc_open_section value must reach MainActivity unchanged, and the splash must finish
 * itself. A plain Application replaces the app's own class, so only the splash activity's code
 * runs.
 */
package com.garvenix.orgs.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SplashActivityTest {

    @Test
    fun introEndsInMainScreenWithLaunchSection() {
        val launch = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .putExtra("kc_open_section", "channels")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Robolectric's looper clock does not move on its own, so this advances it four seconds. A
        // hand-off the splash schedules later than that would leave no started activity here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals("com.garvenix.orgs.ui.MainActivity", next.component?.className)
        assertEquals("channels", next.getStringExtra("kc_open_section"))
        assertTrue(splash.isFinishing)
    }
}
