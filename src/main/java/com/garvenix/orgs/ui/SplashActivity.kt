/*
 * The Kotlin side's start screen. It plays the SEE intro and then opens MainActivity, handing on
 * the launch extras (a section to open, a notification route). A return from the background
 * ("sd_fresh_background_return", sent by SessionTracker) skips the intro. paused and introSkipped
 * let the intro callbacks know whether the screen may still act.
 */
package com.garvenix.orgs.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.jobs.BaseActivity
import com.garvenix.orgs.ui.intro.SeeIntroView

class SplashActivity : BaseActivity() {

    /** True between onPause and onResume. */
    var paused = false

    /** Set when the intro is skipped or has ended, so it is not started again. */
    var introSkipped = false

    lateinit var intro: SeeIntroView

    private val handler = Handler(Looper.getMainLooper())

    /** Ends the intro once its timeline (3.85 s) has run. */
    private val endIntro = Runnable { if (!paused && !isFinishing) intro.start() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intro = SeeIntroView(this, null)
        intro.onFinished = { openMain() }
        setContentView(intro)
        if (intent.getBooleanExtra("sd_fresh_background_return", false)) {
            openMain()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        if (!introSkipped) handler.postDelayed(endIntro, INTRO_MS)
    }

    override fun onPause() {
        paused = true
        handler.removeCallbacks(endIntro)
        super.onPause()
    }

    private fun openMain() {
        if (introSkipped) return
        introSkipped = true
        handler.removeCallbacks(endIntro)
        // The main screen is named as the manifest declares it.
        val main = Intent().setClassName(this, MAIN_SCREEN)
        intent.extras?.let { main.putExtras(it) }
        main.removeExtra("sd_fresh_background_return")
        intent.data?.let { main.data = it }
        startActivity(main)
        finish()
    }

    private companion object {
        const val INTRO_MS = 3850L
        const val MAIN_SCREEN = "com.garvenix.orgs.ui.MainActivity"
    }
}
