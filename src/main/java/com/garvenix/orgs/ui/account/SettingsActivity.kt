/*
 * Opened from the account screen's settings rows. It hosts the settings sheet that
 * SettingsDialogs builds, and closes together with it.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import app.jobs.BaseActivity
import app.settings.SettingsDialogs

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsDialogs.showSettingsDialog(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The sheet takes the focus while it shows; focus coming back means it was closed.
        if (hasFocus && !SettingsDialogs.dialogHelper.isShowing(this)) finish()
    }
}
