/*
 * Loads another user's public profile under a loading overlay, reloading from the retry button,
 * swipe-to-refresh and fallbackAction. Each load cancels the previous job, request and overlay and
 * takes a new requestGeneration, and its job releases its overlay only while that number is still
 * current. onResume clears the screen and reloads when SessionStore's session generation has
 * changed. onDestroy cancels and releases everything.
 */
package com.garvenix.orgs.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.artwork.Cancelable
import app.artwork.ViewUtils
import app.databinding.PublicProfileBinding
import app.jobs.BaseActivity
import app.library.SessionStore
import app.ui2.AnchoredOverlays
import app.ui2.ContentLifecycleGuard
import com.garvenix.orgs.data.remote.Community
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.Job
import app.account.ProfileLoadCoroutine
import kotlinx.coroutines.launch

class PublicProfileActivity : BaseActivity() {

    internal lateinit var binding: PublicProfileBinding
    private var loadJob: Job? = null
    private var loaderHandle: ContentLifecycleGuard? = null
    internal var activeRequest: Cancelable? = null
    private var requestGeneration = 0L
    internal var profile: Community.Profile? = null
    /**
     * This is read at construction, so the first onResume after onCreate sees no change and does
     * not load twice.
     */
    private var lastVersion = SessionStore.sessionGeneration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PublicProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener { finish() }
        binding.retryButton.setOnClickListener { loadProfile() }

        fallbackAction = { loadProfile() }
        ViewUtils.attachSwipeRefresh(this) { loadProfile() }

        loadProfile()
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized && lastVersion != SessionStore.sessionGeneration) {
            lastVersion = SessionStore.sessionGeneration
            profile = null

            binding.contentLayout.visibility = View.GONE
            binding.detailText.text = ""
            binding.detailText.visibility = View.GONE
            binding.itemsContainer.removeAllViews()

            loadProfile()
        }
    }

    override fun onDestroy() {
        // This is bumped first so a cancelled job's finally block sees a newer number and skips
        // its release, which the lines below do instead.
        requestGeneration++
        loadJob?.cancel()
        activeRequest?.cancel()
        loaderHandle?.release()
        activeRequest = null
        loaderHandle = null
        super.onDestroy()
    }

    fun loadProfile() {
        loadJob?.cancel()
        activeRequest?.cancel()
        loaderHandle?.release()

        // For example, a first load takes 1 and a second load takes 2 and cancels it. The first
        // job's finally block sees 2 ≠ 1 and skips, because its overlay was already released
        // above.
        requestGeneration++
        val generation = requestGeneration
        val sessionGeneration = SessionStore.sessionGeneration
        val apiConfig = ServerConfigManager.apiConfig.value

        val showContent = profile != null
        val overlay = AnchoredOverlays.createOverlay(binding.profileContainer, showContent)
        loaderHandle = overlay

        binding.retryButton.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.statusText.visibility = View.VISIBLE
        binding.statusText.setText(2131886842)

        loadJob = lifecycleScope.launch {
            try {
                ProfileLoadCoroutine(this@PublicProfileActivity, generation, sessionGeneration, apiConfig, overlay)(this)
                // Retry is offered if the session changed after the load began or if no API config
                // is set.
                if (SessionStore.sessionGeneration != sessionGeneration || apiConfig.isEmpty()) {
                    binding.retryButton.visibility = View.VISIBLE
                }
            } finally {
                // Only the newest request may release the overlay it created
                if (generation == requestGeneration) {
                    overlay.release()
                    loaderHandle = null
                }
            }
        }
    }

    // The load ProfileLoadCoroutine runs drops its answer unless this is still its generation.
    internal val profileIdCheck: Long get() = requestGeneration

    companion object {
        // Opens the profile of the user with this handle; it travels as the "identity" extra.
        fun start(context: Context, identity: String) {
            context.startActivity(Intent(context, PublicProfileActivity::class.java).putExtra("identity", identity))
        }
    }
}
