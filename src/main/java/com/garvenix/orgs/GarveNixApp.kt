/*
 * The app's one Application base (the older app's MyApplication extends it through
 * TheInvisibleMaan). startupFailure holds the text of a start-up failure, which
 * SupportReport.openStartupError hands on to StartupErrorActivity.
 */
package com.garvenix.orgs

import android.app.Application
import app.library.LocalizedStrings
import com.garvenix.orgs.data.remote.TrustedTlsProvider

open class GarveNixApp : Application(), androidx.work.Configuration.Provider {
    /** Text of the exception that ended start-up, or null when it went through. */
    @Volatile
    var startupFailure: String? = null

    /** WorkManager starts on first use with its default settings (the push report and image workers). */
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // LocalizedStrings resolves every string through these; the language picked in settings
        // (LanguageSelectListener) is read back here, so it holds after a restart.
        LocalizedStrings.baseContext = this
        LocalizedStrings.language =
            getSharedPreferences("garvenix_prefs_v2", 0).getString("app_language", null) ?: LocalizedStrings.language
        LocalizedStrings.appContext = LocalizedStrings.createLocalizedContext(this)
        // Below Android 10 the bundled roots join the system ones before the first request.
        TrustedTlsProvider.installTrustedRoots(this)
        // A failure of the start is kept for SupportReport.openStartupError, which shows it on
        // StartupErrorActivity with a support report instead of a crash.
        try {
            // The account store and the API route saved in the preferences (SessionStore.init takes this app).
            app.library.SessionStore.init(this)
            // Notification channels, the push report worker and the topic subscriptions.
            app.notifications.PushManager.initialize(this)
        } catch (failure: Throwable) {
            startupFailure = failure.toString()
        }
        // Away-time tracking: a return after a long absence goes through the splash screen.
        registerActivityLifecycleCallbacks(app.session2.SessionTracker)
        // The support report's current screen (mode 0), the network policy's (mode 1) and the ads'
        // (mode 2: AdManager's screen and SessionTracker's foreground ticks, which keep the registry device session).
        registerActivityLifecycleCallbacks(app.capture.ActivityTracker(0))
        registerActivityLifecycleCallbacks(app.capture.ActivityTracker(1))
        registerActivityLifecycleCallbacks(app.capture.ActivityTracker(2))
    }
}
