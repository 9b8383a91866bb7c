/*
 * The app's one Application base (the older app's MyApplication extends it through
 * TheInvisibleMaan). startupFailure holds the text of a start-up failure, which
 * SupportReport.openStartupError hands on to StartupErrorActivity.
 */
package com.garvenix.orgs

import android.app.Application
import com.garvenix.orgs.data.remote.TrustedTlsProvider

open class GarveNixApp : Application() {
    /** Text of the exception that ended start-up, or null when it went through. */
    @Volatile
    var startupFailure: String? = null

    override fun onCreate() {
        super.onCreate()
        // Below Android 10 the bundled roots join the system ones before the first request.
        TrustedTlsProvider.installTrustedRoots(this)
    }
}
