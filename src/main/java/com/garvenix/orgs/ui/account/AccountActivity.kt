/*
 * Account screen that builds its view binding by hand, sends each row to its own page, and keeps
 * the header, avatar, badge and plan text in step with the stored session. refreshUi is the
 * central redraw: it runs at creation, after sign-out confirmation and on every AuthSession
 * change. When someone is logged in, it calls loadUserData, which refreshes app state in a
 * coroutine and passes the result to updateSubscriptionUi. A session generation number read before
 * the fetch lets a stale result be thrown away. The session listener is added in onCreate and
 * removed in onDestroy, so the two calls must stay paired.
 */
package com.garvenix.orgs.ui.account

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.artwork.setVisible
import app.auth.AuthSession
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.SubscriptionMe
import com.garvenix.orgs.data.remote.RemoteRepository
import androidx.core.content.ContextCompat
import app.databinding.AccountBinding
import app.jobs.BaseActivity
import kotlinx.coroutines.launch
import app.library.AuthStatus
import app.library.SessionManager
import app.library.SessionStore
import app.ui2.NameBadgeLoader
import app.ui2.clearPendingAction
import app.ui2.retryFor
import app.account.AccountClickListener
import com.garvenix.orgs.ui.notifications.NotificationsActivity

/**
 * Account settings screen.
 *
 * Shows the stored session's profile and subscription state and offers the
 * entry points to the account pages.
 */
class AccountActivity : BaseActivity() {

    /**
     * Assigned in onCreate before anything reads it; every other method assumes onCreate has
     * already run.
     */
    lateinit var binding: AccountBinding

    /**
     * Only written on sign-out, where it is cleared before the screen is redrawn.
     */
    internal var pendingRefresh = false

    @JvmField internal var pendingSubscriptionRefresh = false

    // Registered with AuthSession in onCreate and removed in onDestroy.
    private val sessionListener = AuthSession.SessionListener { refreshUi() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout and bind its views; a missing view is reported by its resource name.
        val view = layoutInflater.inflate(R.layout.activity_account, null, false)
        // id always holds the view being looked up, so when a lookup yields null the exception
        // message names exactly that view.
        var id = R.id.badgeText
        // A null from any lookup ends the labelled run block with null, which reaches the throw
        // below instead of building a partial binding.
        binding = run bind@{
            val badgeText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.avatarContainer
            val avatarContainer = ViewBindings.findChildViewById<FrameLayout>(view, id) ?: return@bind null
            id = R.id.avatarImage
            val avatarImage = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@bind null
            id = R.id.avatarInitials
            val avatarInitials = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.guestAvatar
            val guestAvatar = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@bind null
            id = R.id.closeButton
            val closeButton = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@bind null
            id = R.id.nameText
            val nameText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.displayNameText
            val displayNameText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.profileHintText
            val profileHintText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.subscriptionRow
            val subscriptionRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.planText
            val planText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.deleteRow
            val deleteRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.emailRow
            val emailRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.helpRow
            val helpRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.notificationsRow
            val notificationsRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.passwordRow
            val passwordRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.privacyRow
            val privacyRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.profileRow
            val profileRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.signInButton
            val signInButton = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.signOutRow
            val signOutRow = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@bind null
            id = R.id.sectionLabelText
            val sectionLabelText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.titleText
            val titleText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            id = R.id.usernameText
            val usernameText = ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind null
            // The root is cast to LinearLayout, so the layout's top-level element must be one, or
            // this cast throws.
            AccountBinding(
                view as LinearLayout, badgeText, avatarContainer,
                avatarImage, avatarInitials, guestAvatar, closeButton, nameText,
                displayNameText, profileHintText, subscriptionRow, planText, deleteRow,
                emailRow, helpRow, notificationsRow, passwordRow,
                privacyRow, profileRow, signInButton, signOutRow,
                sectionLabelText, titleText, usernameText
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id)
        )
        setContentView(binding.root)
        // Pull-to-refresh goes straight to loadUserData, skipping the local redraw that refreshUi
        // does.
        ViewUtils.attachSwipeRefresh(this) { loadUserData() }

        // A placeholder for nameText; refreshUi fills the display name and handle but never
        // touches this view.
        binding.nameText.setText(R.string.account_default_name)
        binding.closeButton.setOnClickListener { finish() }

        // Profile and email both open the same edit page, ProfileActivity.
        binding.profileRow.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        binding.emailRow.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        binding.passwordRow.setOnClickListener {
            startActivity(Intent(this, AccountPassActivity::class.java))
        }
        binding.deleteRow.setOnClickListener {
            startActivity(Intent(this, AccountDeleteActivity::class.java))
        }

        binding.signOutRow.setOnClickListener {
            // The dialog's cancel listener does nothing, so dismissing it leaves the session as it
            // was.
            showAlert(
                title = R.string.sign_out,
                message = R.string.sign_out_confirm,
                positiveButton = R.string.sign_out_btn,
                onCancelListener = {},
                onAlertResult = {
                    lifecycleScope.launch {
                        // Local session data is cleared before the signed-out state is set, inside
                        // a coroutine that can still be running when refreshUi below reads
                        // SessionStore.
                        SessionStore.clearLocalSession()
                        SessionManager.setSignedOut()
                    }
                    pendingRefresh = false
                    refreshUi()
                    showToast(R.string.signed_out)
                }
            )
        }

        binding.signInButton.setOnClickListener {
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }

        binding.subscriptionRow.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        // The code row opens the code dialog (AccountClickListener kind 1).
        binding.redeemCodeRow.setOnClickListener(AccountClickListener(this, 1))
        // My ratings (AccountClickListener kind 9: sign-in first, then AccountMenuAction 10).
        binding.ratingsRow.setOnClickListener(AccountClickListener(this, 9))

        binding.notificationsRow.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        binding.privacyRow.setOnClickListener {
        }
        binding.helpRow.setOnClickListener {
        }
        binding.titleText.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Listen for session changes
        AuthSession.addListener(sessionListener)

        // Draws the initial state from the stored session; if logged in, this also starts the
        // first background refresh.
        refreshUi()
        lifecycleScope.launch { }
    }

    override fun onDestroy() {
        // Removing the listener stops AuthSession from calling refreshUi on this activity's views
        // after it is destroyed, since the lambda holds the activity.
        AuthSession.listeners.remove(sessionListener)
        super.onDestroy()
    }

    fun refreshUi() {
        // Each call reads the current SessionStore values afresh, so it can run any number of
        // times and converge on the same screen.
        val loggedIn = SessionStore.isLoggedIn()
        binding.subscriptionRow.setVisible(loggedIn)
        binding.signOutRow.setVisible(loggedIn)
        binding.signInButton.setVisible(!loggedIn)

        val name = SessionStore.getUserName()
        val username = SessionStore.getUserUsername()
        // A blank stored name falls back to the guest label even when logged in.
        val userTitle = if (loggedIn && name.isNotBlank()) name else getString(R.string.guest)
        binding.displayNameText.setText(userTitle)
        NameBadgeLoader.attach(binding.displayNameText, this)

        // Example: logged in with username "kim" shows "@kim"; with a blank username and blank
        // email it shows the default account name; logged out always shows the not-logged-in text.
        val handle = when {
            !loggedIn -> getString(R.string.not_logged_in)
            username.isNotBlank() -> "@$username"
            else -> SessionStore.getUserEmail().ifBlank { getString(R.string.account_default_name) }
        }
        binding.usernameText.setText(handle)

        // Avatar: show guest placeholder when logged out, initials or photo when logged in
        binding.guestAvatar.setVisible(!loggedIn)
        binding.avatarInitials.setVisible(loggedIn)
        binding.avatarImage.setVisible(loggedIn)
        // Photo loading is only requested when logged in; the guest placeholder needs no image.
        if (loggedIn) {
            ViewUtils.loadImageOrInitials(
                binding.avatarImage, binding.avatarInitials,
                SessionStore.getUserImage(), name
            )
        }

        updateTitle()

        if (loggedIn) {
            // Each session change while logged in therefore starts a fresh remote refresh.
            loadUserData()
        } else {
            // Passing null hides the badge and shows the no-subscription plan text, so no earlier
            // user's plan stays on screen.
            updateSubscriptionUi(null)
            // Stop any running refresh indicator.
            (findViewById<ViewGroup>(android.R.id.content))
                ?.findViewById<SwipeRefreshLayout?>(R.id.homeSwipeRefresh)
                ?.isRefreshing = false

        }
    }

    /**
     * me is null for a logged-out user; a non-null me arrives only from a refresh that finished
     * within the same session generation.
     */
    fun updateSubscriptionUi(me: SubscriptionMe?) {
        val isActivePaidSubscription = me?.subscription?.active == true
        val badge = me?.subscription?.badge

        // A badge needs an active subscription plus either verification or a positive level.
        // Example: an active plan whose badge has level 0 and no verification keeps the badge
        // hidden.
        if (isActivePaidSubscription &&
            badge != null &&
            (badge.verified || badge.badge_level > 0)
        ) {
            val label = badge.badge_label.ifBlank { getString(R.string.badge) }
            binding.badgeText.setText(label)

            val color = badge.badge_color.trim()
            // Only trimmed strings of 4 to 9 characters are parsed. For example, "#1E88E5" (7
            // characters) is parsed, "#12" (3 characters) goes straight to the default colour, and
            // an in-range string that fails to parse throws IllegalArgumentException and is turned
            // into null here.
            val colorInt = if (color.length in 4..9) {
                try {
                    Color.parseColor(color)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } else null

            binding.badgeText.backgroundTintList =
                ColorStateList.valueOf(colorInt ?: ContextCompat.getColor(this, R.color.badge_default))
            binding.badgeText.setVisible(true)
        } else {
            binding.badgeText.setVisible(false)
        }

        // Sign-out visibility is decided again here from whether a user id is stored, replacing
        // what refreshUi set from isLoggedIn.
        val isLoggedIn = SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()
        binding.signOutRow.setVisible(isLoggedIn)
        // The sign-in button stands in its place while no user id is stored.
        binding.signInButton.setVisible(!isLoggedIn)

        // The plan name is shown only while the subscription is active; an inactive subscription
        // reads the same as having none.
        binding.planText.setText(
            if (isActivePaidSubscription && me?.subscription != null)
                getString(R.string.current_plan_menu_format, me.subscription.plan_name)
            else
                getString(R.string.no_active_subscription)
        )
    }

    fun loadUserData() {
        // Clears any action still pending on the root before a new load starts.
        clearPendingAction(binding.root)
        // Read before launching, so a sign-out or account switch during the fetch can be detected
        // afterwards.
        val generation = SessionStore.sessionGeneration
        lifecycleScope.launch {
            // runCatching turns a thrown refresh into null, and a null result, or a null state
            // from refresh, leaves the screen unchanged.
            val me = kotlin.runCatching {
                RemoteRepository.getSubscriptionMe()
            }.getOrNull()

            // A failed load keeps whatever badge and plan were shown before, rather than clearing
            // them.
            if (me == null) return@launch

            // Drop the result if the session changed while it was loading.
            if (SessionStore.sessionGeneration != generation) return@launch

            // Runs on the lifecycle scope's dispatcher and only after the generation check, so the
            // views only ever show data for the current session.
            updateSubscriptionUi(me)
        }
    }

    companion object {
        /** True when a user id is stored and the session state is [AuthStatus.SIGN_IN_REQUIRED]. */
        fun isSignedIn(): Boolean {
            val userId = SessionStore.sp.getString("user_id", "").orEmpty()
            if (userId.isEmpty()) return false
            return SessionManager.currentState().kind == AuthStatus.SIGN_IN_REQUIRED
        }
    }

    /** The account menu's refresh (AccountMenuAction): subscription and Google-link state, dropped if the session changes. */
    fun refreshAccount() {
        val generation = SessionStore.sessionGeneration
        lifecycleScope.launch { app.account.refreshAccount(generation, this@AccountActivity) }
    }

    /** Runs the retry pending on the screen's root (the refresh snackbar's action), if any. */
    fun handlePendingAction() {
        retryFor(binding.root)
    }

    fun updateTitle() {
        // The first match wins. A stored user id with SIGN_IN_REQUIRED state gives the
        // subscription label, a stored id in any other state gives the continue label, and no
        // stored id gives the plain account title.
        val title = when {
            isSignedIn() -> R.string.subscription_menu_btn
            SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty() -> R.string.continue_menu_btn
            else -> R.string.account
        }
        binding.titleText.setText(title)
    }
}
