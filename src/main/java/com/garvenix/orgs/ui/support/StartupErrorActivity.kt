/*
 * Shows a minimal, code-built screen when startup fails. It shows a localized error message, a
 * support-report button and a retry button. It also records the failure text passed in the
 * "failure" extra under the "runtime.startup" key. No layout resource is used, so the screen does
 * not depend on resources beyond strings.
 */
package com.garvenix.orgs.ui.support

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.capture.SupportReport
import app.library.LocalizedStrings
import com.garvenix.orgs.R

class StartupErrorActivity : Activity() {

    /**
     * The base context is wrapped before anything else uses it, so getString in onCreate returns
     * text in the selected language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocalizedStrings.createLocalizedContext(newBase)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val msg = getString(R.string.startup_error)

        val root = LinearLayout(this)
        // Every language except "en" is laid out right-to-left.
        val rtl = if (LocalizedStrings.language != "en") {
            View.LAYOUT_DIRECTION_RTL
        } else {
            View.LAYOUT_DIRECTION_LTR
        }
        root.setLayoutDirection(rtl)

        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(36, 36, 36, 36)
        root.setBackgroundColor(0xFF0D1523.toInt())

        val tv = TextView(this)
        tv.text = msg
        tv.textSize = 18f
        tv.gravity = Gravity.CENTER
        tv.setTextColor(0xFFECF2FA.toInt())
        root.addView(tv)

        // The same message shown on screen is passed to the support button.
        root.addView(SupportReport.createSupportButton(this, msg, null, null))

        val retryButton = Button(this).apply {
            setText(R.string.startup_retry)
            // The retry logic gets the button, the root layout and the activity, and it decides
            // what happens next.
            setOnClickListener { AppMaintenance.retry(this, root, this@StartupErrorActivity) }
        }
        root.addView(retryButton)

        setContentView(root)
        // A missing extra is recorded as an empty detail instead of null.
        val failure = intent.getStringExtra("failure") ?: ""
        SupportReport.recordError(
            "runtime.startup",
            error = IllegalStateException(failure)
        )
    }

    companion object {
        const val NONE = 0
    }
}
