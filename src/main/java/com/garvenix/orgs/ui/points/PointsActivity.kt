/*
 * Runs a points wallet screen where the user watches rewarded ads to earn points and spends them
 * on a no-ads period or a download period. onCreate builds the view binding, gets a
 * PointsViewModel, gives each button its own ClickListener index, observes the model's
 * stateLiveData and registers one listener with AdManager and AdRepository. Every redraw goes
 * through refreshUi, which reads only rewardState, pointsState, SessionStore flags and
 * adAvailability. getStatusText and the companion helpers choose the texts and enabled states.
 * onStart and onStop switch isVisible and the model's active flag, and these gate the one-second
 * reposting of refreshRunnable.
 */
package com.garvenix.orgs.ui.points

import app.ads.AdManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.AdRepository
import com.garvenix.orgs.data.remote.Repo.PointsState
import databinding.PointsBinding
import launcher.RewardLauncher
import messages.EligibilityMessages
import app.library.SessionStore
import rewards.ActionClickHandler
import rewards.AdAvailability
import app.reward.RewardState as AdState
import rewards.ClickListener
import rewards.PointsViewModel
import rewards.RefreshTask
import rewards.ResultCallback
import rewards.RewardState
import rewards.ValueObserver
import app.artwork.ViewUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PointsActivity : BaseActivity() {
    lateinit var binding: PointsBinding
    lateinit var model: PointsViewModel
    /**
     * The setter is renamed because a plain setter for isVisible would be setVisible(boolean),
     * which clashes with the platform's Activity.setVisible.
     */
    @set:JvmName("assignVisible")
    var isVisible = false
    /**
     * While true, every action button is disabled and the status and watch-ad texts show the
     * loading string first.
     */
    var isLoading = false
    /**
     * refreshUi, getStatusText and the companion helpers read this and pointsState but never write
     * them. After either is replaced, refreshUi must run before the screen shows the change.
     */
    var rewardState = RewardState()
    var pointsState = PointsState()
    /**
     * This is a shared instance. The watch-ad label and the status text query its isAvailable() on
     * each redraw.
     */
    val adAvailability = AdAvailability.instance

    /**
     * This same instance is added to AdManager and AdRepository in onCreate and removed from both
     * in onDestroy, so the add and remove calls must stay paired.
     */
    val adStateListener = RefreshTask(this, 0)
    /**
     * refreshUi posts this on the root view, and onStop and onDestroy remove it.
     */
    val refreshRunnable = RefreshTask(this, 1)

    // The names the app.reward handlers (PointsClickListener, PointsInvoker, PointsResultHandler)
    // use for this screen's state, binding and actions.
    var uiState: RewardState
        get() = rewardState
        set(value) {
            // This setter only stores the value. The views change after updateUi or refreshUi
            // runs.
            rewardState = value
        }
    /**
     * It is renamed because the JVM setter of isLoading is already setLoading, and two setters
     * with that name would clash.
     */
    @set:JvmName("assignLoading")
    var loading: Boolean
        get() = isLoading
        set(value) {
            isLoading = value
        }
    /**
     * This returns the same binding object that onCreate assigns. Reading it before onCreate has
     * finished throws, because binding is lateinit.
     */
    val b: PointsBinding get() = binding
    val rewardFlow: PointsActivity get() = this

    fun updateUi() = refreshUi()

    fun startEarning() = startReward()

    /** Makes this screen the host of the rewarded ad and keeps the ad config fresh. */
    fun prepare() = AdManager.prepare(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated with no parent and without attaching. It only becomes the content
        // view after every required child has been found.
        val view = layoutInflater.inflate(2131558444, null, false)
        // Looks up every view of the layout in order and stops at the first missing one
        var missingId = 2131362044
        // The labelled run block returns null at the first lookup that fails. missingId always
        // holds the id that was being looked up, so the exception below can name it. Some lookups
        // are not kept, because those views only have to exist.
        val inflated = run bind@{
            val back = ViewBindings.findChildViewById<ImageView>(view, R.id.back_2) ?: return@bind null
            missingId = 2131362055
            val buyDownload = ViewBindings.findChildViewById<TextView>(view, R.id.buy_download) ?: return@bind null
            missingId = 2131362075
            val buyNoAds = ViewBindings.findChildViewById<TextView>(view, R.id.cast_button_2) ?: return@bind null
            missingId = 2131362121
            val capNote = ViewBindings.findChildViewById<TextView>(view, R.id.cap_note) ?: return@bind null
            missingId = 2131362255
            val capText = ViewBindings.findChildViewById<TextView>(view, R.id.cap_text) ?: return@bind null
            missingId = 2131362256
            val progressText = ViewBindings.findChildViewById<TextView>(view, R.id.progress_text) ?: return@bind null
            missingId = 2131362257
            val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress_bar_3) ?: return@bind null
            missingId = 2131362258
            ViewBindings.findChildViewById<TextView>(view, R.id.points_activity) ?: return@bind null
            missingId = 2131362311
            val downloadCost = ViewBindings.findChildViewById<TextView>(view, R.id.download_cost) ?: return@bind null
            missingId = 2131362319
            val downloadStatus = ViewBindings.findChildViewById<TextView>(view, R.id.download_status) ?: return@bind null
            missingId = 2131362336
            ViewBindings.findChildViewById<TextView>(view, R.id.points_activity_2) ?: return@bind null
            missingId = 2131362540
            val login = ViewBindings.findChildViewById<LinearLayout>(view, R.id.login) ?: return@bind null
            missingId = 2131362602
            val noAdsCost = ViewBindings.findChildViewById<TextView>(view, R.id.no_ads_cost) ?: return@bind null
            missingId = 2131362603
            val noAdsPrice = ViewBindings.findChildViewById<TextView>(view, R.id.no_ads_price) ?: return@bind null
            missingId = 2131362604
            val noAdsStatus = ViewBindings.findChildViewById<TextView>(view, R.id.no_ads_status) ?: return@bind null
            missingId = 2131362780
            val points = ViewBindings.findChildViewById<TextView>(view, R.id.points) ?: return@bind null
            missingId = 2131362781
            val progressLabel = ViewBindings.findChildViewById<TextView>(view, R.id.progress_label) ?: return@bind null
            missingId = 2131362782
            val quotaText = ViewBindings.findChildViewById<TextView>(view, R.id.quota_text) ?: return@bind null
            missingId = 2131362842
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.points_activity_3) ?: return@bind null
            missingId = 2131362843
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.points_activity_4) ?: return@bind null
            missingId = 2131362870
            val status = ViewBindings.findChildViewById<TextView>(view, R.id.status_2) ?: return@bind null
            missingId = 2131362871
            val walletBadge = ViewBindings.findChildViewById<TextView>(view, R.id.wallet_badge) ?: return@bind null
            missingId = 2131362872
            val walletHint = ViewBindings.findChildViewById<TextView>(view, R.id.wallet_hint) ?: return@bind null
            missingId = 2131362873
            val walletProgress = ViewBindings.findChildViewById<TextView>(view, R.id.wallet_progress) ?: return@bind null
            missingId = 2131363167
            ViewBindings.findChildViewById<TextView>(view, R.id.flag_icon) ?: return@bind null
            missingId = 2131363240
            val walletSpent = ViewBindings.findChildViewById<TextView>(view, R.id.wallet_spent) ?: return@bind null
            missingId = 2131363246
            ViewBindings.findChildViewById<TextView>(view, R.id.txt_sheet_header) ?: return@bind null
            missingId = 2131363393
            val claimReward = ViewBindings.findChildViewById<LinearLayout>(view, R.id.claim_reward) ?: return@bind null
            missingId = 2131363394
            val walletTip = ViewBindings.findChildViewById<TextView>(view, R.id.wallet_tip) ?: return@bind null
            missingId = 2131363395
            val earnBadge = ViewBindings.findChildViewById<TextView>(view, R.id.earn_badge) ?: return@bind null
            missingId = 2131363397
            val watchAd = ViewBindings.findChildViewById<TextView>(view, R.id.watch_ad) ?: return@bind null
            // The root is cast to LinearLayout, so the layout's top-level view must be one.
            // Otherwise this throws a ClassCastException instead of the missing-view message.
            PointsBinding(
                view as LinearLayout, back, buyDownload, buyNoAds, capNote,
                capText, progressText, progressBar, downloadCost, downloadStatus, login,
                noAdsCost, noAdsPrice, noAdsStatus, points, progressLabel,
                quotaText, status, walletBadge, walletHint, walletProgress,
                walletSpent, claimReward, walletTip, earnBadge, watchAd
            )
        }
        if (inflated == null) {
            // This is thrown before binding is assigned, which is why onDestroy checks
            // isInitialized before it touches the binding.
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        }
        binding = inflated
        setContentView(binding.root)
        // The model is stored in this activity's viewModelStore with an AdAvailability instance as
        // the factory. As with any ViewModel, it survives configuration changes and is not
        // recreated by each onCreate.
        model = ViewModelProvider(viewModelStore, AdAvailability(), defaultViewModelCreationExtras)[PointsViewModel::class]
        fallbackAction = ActionClickHandler(this, 3)

        // Each clickable view gets its own ClickListener, told apart only by the index from 0 to
        // 5. Changing an index changes which action that view triggers.
        binding.back.setOnClickListener(
            ClickListener(
                this,
                0
            )
        )
        binding.watchAd.setOnClickListener(
            ClickListener(
                this,
                1
            )
        )
        binding.claimReward.setOnClickListener(
            ClickListener(
                this,
                2
            )
        )
        binding.buyNoAds.setOnClickListener(
            ClickListener(
                this,
                3
            )
        )
        binding.buyDownload.setOnClickListener(
            ClickListener(
                this,
                4
            )
        )
        binding.login.setOnClickListener(
            ClickListener(
                this,
                5
            )
        )
        // As a polite live region, changes to the status text are announced by screen readers
        // without cutting off ongoing speech.
        binding.status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        val stateConsumer = ResultCallback(this, 1)
        // Observing with this activity as lifecycle owner means the callback only runs while the
        // screen is at least started, and it is removed on destroy.
        model.stateLiveData.observe(this, ValueObserver(stateConsumer))
        // The listener is registered only after binding and model exist, so anything it calls can
        // already use them.
        AdManager.addListener(adStateListener)
        AdRepository.addListener(adStateListener)
    }

    override fun onDestroy() {
        AdManager.removeListener(adStateListener)
        AdRepository.removeListener(adStateListener)
        // onCreate can throw before binding is set, and in that case there is no root view whose
        // callbacks could be removed.
        if (::binding.isInitialized) {
            binding.root.removeCallbacks(refreshRunnable)
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Setting isVisible before refreshUi lets this first redraw already schedule
        // refreshRunnable when no-ads is active.
        isVisible = true
        model.setActive(true)
        refreshUi()
    }

    override fun onStop() {
        // With isVisible false, refreshUi stops reposting, and removing the pending callback stops
        // any tick that is already queued.
        isVisible = false
        model.setActive(false)
        binding.root.removeCallbacks(refreshRunnable)
        super.onStop()
    }

    fun refreshUi() {
        // When pointsState.ok is false, the three wallet numbers show a dash instead of possibly
        // stale values.
        binding.points.text = if (pointsState.ok) pointsState.balance.toString() else "—"
        binding.walletProgress.text = getString(2131887178) + ": " + (if (this.pointsState.ok) this.pointsState.earned.toString() else "—")
        binding.walletSpent.text = getString(2131887215) + ": " + (if (this.pointsState.ok) this.pointsState.spent.toString() else "—")
        // The badge takes the first threshold that matches. For example, balance 250 gives the 200
        // tier. Balance 120 with noAdsPrice 100 and downloadPrice 150 passes min(100, 150) and
        // gets the third tier. Balance 90 falls to the last one.
        binding.walletBadge.text = getString(when {
            this.pointsState.balance >= 500 -> 2131887218
            this.pointsState.balance >= 200 -> 2131887221
            this.pointsState.balance >= kotlin.math.min(this.pointsState.noAdsPrice, this.pointsState.downloadPrice) -> 2131887219
            else -> 2131887220
        })
        // The hint points at the cheaper goal first. With balance 80 and noAdsPrice 100, it asks
        // for 20 more toward no-ads. With balance 120, noAdsPrice 100 and downloadPrice 150, it
        // asks for 30 more toward download. coerceAtLeast(0) keeps the shown amount from going
        // negative.
        binding.walletHint.text = when {
            !pointsState.ok -> getString(2131887160)
            pointsState.balance >= pointsState.noAdsPrice && pointsState.balance >= pointsState.downloadPrice -> getString(
                R.string.points_hint_enough
            )
            // The first-time hint only appears when the user has neither a balance nor any earned
            // points.
            pointsState.balance <= 0 && pointsState.earned <= 0 -> getString(
                R.string.points_hint_first,
                pointsState.pointsPerAd
            )
            else -> {
                val nextPrice =
                    if (pointsState.balance < pointsState.noAdsPrice) pointsState.noAdsPrice else pointsState.downloadPrice
                val nextLabel =
                    getString(if (pointsState.balance < pointsState.noAdsPrice) R.string.points_toggle_no_ads else R.string.points_toggle_download)
                getString(
                    R.string.points_hint_progress,
                    (nextPrice - pointsState.balance).coerceAtLeast(0),
                    nextLabel
                )
            }
        }
        binding.walletTip.text = getString(2131887225, pointsState.pointsPerAd)
        // These notices are appended after the main hint in a fixed order: guest import first,
        // then the legacy notice, then the wallet notice. Each is added only when pointsState.ok
        // is true.
        if (pointsState.ok && pointsState.walletScope == "account" && pointsState.guestDeviceBalance > 0) {
            binding.walletHint.append("\n" + getString(
                R.string.points_guest_import_hint,
                pointsState.guestDeviceBalance
            ))
        }
        if (pointsState.ok && pointsState.legacyWalletNotice.isNotBlank()) {
            binding.walletHint.append("\n" + pointsState.legacyWalletNotice)
        }
        if (pointsState.ok && pointsState.walletNotice.isNotBlank()) {
            binding.walletHint.append("\n" + pointsState.walletNotice)
        }
        binding.earnBadge.text = "+${pointsState.pointsPerAd}"
        binding.status.text = getStatusText()
        // pending and adFailed each enable the buttons even when the daily cap is reached or
        // points are disabled. Because && binds tighter than ||, the wallet checks only apply when
        // neither is set. Loading, a busy reward or an ongoing purchase always disable the
        // buttons.
        val pending = rewardState.state == AdState.PENDING
        val enabled = !isLoading && !rewardState.isBusy() && rewardState.purchaseKind.isBlank() &&
                (pending || rewardState.adFailed || pointsState.ok && pointsState.enabled && !pointsState.dailyCapReached)
        binding.claimReward.isEnabled = enabled
        binding.watchAd.isEnabled = enabled
        binding.watchAd.alpha = if (enabled) 1f else 0.5f
        // The first matching case wins, so loading hides every reward state, and a pending reward
        // is shown before the busy text.
        binding.watchAd.text = when {
            isLoading -> getString(2131887567)
            pending -> getString(2131887165)
            rewardState.isBusy() -> getStatusText()
            rewardState.adFailed -> getString(2131887209)
            !adAvailability.isAvailable() -> getString(2131887207)
            else -> getString(2131887225, pointsState.pointsPerAd)
        }
        // The cap is raised to at least 1 so the percentage below never divides by zero, and
        // completed is clamped into 0..cap. For example, 3 of 10 gives 30. A cap of 5 with 7 ads
        // today gives 100. A cap of 0 with 0 ads gives 0.
        val cap = pointsState.dailyAdCap.coerceAtLeast(1)
        val completed = pointsState.rewardAdsToday.coerceIn(0, cap)
        binding.progressText.text =
            if (pointsState.ok) getString(2131887170, completed, pointsState.dailyAdCap) else "—"
        binding.progressBar.progress = completed * 100 / cap
        // The checks run in the same order as the tail of getStatusText, and the remaining count
        // is clamped at 0 when more ads than the cap were counted.
        binding.quotaText.text = when {
            !pointsState.ok -> getString(2131887160)
            !pointsState.enabled -> getString(2131887171)
            pointsState.dailyCapReached -> getString(2131887172)
            else -> getString(
                2131887173,
                (pointsState.dailyAdCap - pointsState.rewardAdsToday).coerceAtLeast(0)
            )
        }
        binding.progressLabel.setText(2131887185)
        binding.capText.text = getString(2131887182, pointsState.dailyAdCap)
        binding.capNote.setText(2131887183)
        // Both flags come from SessionStore rather than pointsState, so the status texts and
        // purchase buttons follow the stored session.
        val noAds = SessionStore.isNoAdsActive()
        val download = SessionStore.isDownloadPointsActive()
        binding.noAdsPrice.setText(2131887192)
        // VIP status is checked before the active no-ads period. For an active period, noAdsUntil
        // is parsed as a UTC "yyyy-MM-dd HH:mm:ss" stamp, and a parse failure counts as 0, which
        // shows 0:00.
        binding.noAdsStatus.text = when {
            pointsState.vip -> getString(2131887224)
            noAds -> {
                val until =
                    runCatching {
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.US
                        ).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.parse(pointsState.noAdsUntil)?.time ?: 0L
                    }.getOrDefault(0L)
                // The remaining time is in whole seconds and never negative. For example, 3725 s
                // is shown as 1:02:05 and 125 s as 2:05, because hours only appear when at least
                // one full hour is left.
                val total =
                    (until - System.currentTimeMillis()).coerceAtLeast(0) / 1000
                getString(
                    2131887193,
                    if (total / 3600 > 0) String.format(
                        Locale.US,
                        "%d:%02d:%02d",
                        total / 3600,
                        total % 3600 / 60,
                        total % 60
                    ) else String.format(Locale.US, "%d:%02d", total / 60, total % 60)
                )
            }

            else -> getString(2131887191, pointsState.noAdsMinutes)
        }
        binding.downloadStatus.text = when {
            pointsState.vip -> getString(2131887224)
            // The UTC stamp is shown as a local HH:mm time. If it cannot be parsed, the raw
            // downloadUntil string is shown instead.
            download -> getString(
                2131887175,
                runCatching {
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.US
                    ).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(pointsState.downloadUntil)
                }.getOrNull()?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }
                    ?: pointsState.downloadUntil)

            else -> getString(R.string.points_download_minutes, pointsState.downloadMinutes)
        }
        binding.noAdsCost.text = getString(2131887200, pointsState.noAdsPrice)
        binding.downloadCost.text = getString(2131887200, pointsState.downloadPrice)
        // This is computed before the labels and alpha are set, because the alpha lines below read
        // isEnabled back from these buttons.
        binding.buyNoAds.isEnabled = canPurchase(
            this,
            pending,
            "no_ads",
            pointsState.noAdsPrice,
            noAds
        )
        binding.buyDownload.isEnabled = canPurchase(
            this,
            pending,
            "download",
            pointsState.downloadPrice,
            download
        )
        binding.buyNoAds.text = getPurchaseLabel(this, "no_ads", pointsState.noAdsPrice, noAds)
        binding.buyDownload.text = getPurchaseLabel(
            this,
            "download",
            pointsState.downloadPrice,
            download
        )
        binding.buyNoAds.alpha = if (binding.buyNoAds.isEnabled) 1f else 0.5f
        binding.buyDownload.alpha = if (binding.buyDownload.isEnabled) 1f else 0.5f
        // The login row is shown only while no user id is stored
        ViewUtils.setVisible(binding.login, (SessionStore.sp.getString("user_id", "") ?: "").isEmpty())
        // Removing the callback before posting keeps at most one copy queued from this method.
        // Reposting only happens while the screen is visible and no-ads is active.
        binding.root.removeCallbacks(refreshRunnable)
        if (isVisible && noAds) binding.root.postDelayed(refreshRunnable, 1000)
    }

    fun startReward() {
        val state = rewardState.state
        // Any state other than PENDING or VERIFYING starts a new ad through RewardLauncher. In
        // those two states, the model is asked for the reward instead, and no new ad is shown.
        if (state != AdState.PENDING && state != AdState.VERIFYING) {
            RewardLauncher.launch(this, ResultCallback(this, 0), ActionClickHandler(this, 1))
            return
        }
        model.requestReward(true)
    }

    fun onPrimaryAction() {
        // In the PENDING state this retries the reward request, and in any other state it claims
        // the reward.
        if (rewardState.state == AdState.PENDING) model.requestReward(true) else model.claimReward()
    }

    fun getStatusText(): String {
        // Only the first matching case is used, so the order is part of the behaviour. Loading
        // comes first, then account errors, then in-progress reward states, then purchase and ad
        // errors. The plain wallet states come last. The specific PENDING and EARNED cases must
        // stay above their general forms.
        return when {
            isLoading -> getString(2131887567)
            rewardState.errorCode == "login_required" -> getString(2131887588)
            rewardState.errorCode == "email_verification_required" -> getString(
                R.string.ad_error_email_verify
            )

            rewardState.errorCode == "account_restricted" -> getString(
                R.string.ad_error_banned
            )

            rewardState.errorCode == "eligibility_unavailable" -> EligibilityMessages.unavailable(this)
            rewardState.state == AdState.PREPARING -> getString(
                R.string.reward_policy_checking
            )

            rewardState.state == AdState.REQUEST_PENDING -> getString(
                R.string.reward_request_auth
            )

            rewardState.state == AdState.SHOWING -> getString(
                R.string.reward_showing
            )

            rewardState.state == AdState.AD_PLAYING -> getString(2131887156)
            rewardState.state == AdState.VERIFYING -> getString(
                R.string.reward_verifying
            )

            rewardState.state == AdState.PENDING && rewardState.errorCode == "verification_unavailable" -> getString(
                2131887168
            )

            rewardState.state == AdState.PENDING -> getString(
                R.string.reward_waiting_server
            )

            rewardState.state == AdState.EARNED && rewardState.earnedBonus -> getString(
                R.string.reward_earned_bonus,
                rewardState.creditedPoints,
                rewardState.bonusPoints
            )

            rewardState.state == AdState.EARNED -> getString(
                2131887210,
                rewardState.points,
                pointsState.balance
            )

            rewardState.state == AdState.SPENDING -> getString(
                R.string.points_purchase_submitting
            )

            rewardState.state == AdState.SPEND_PENDING -> getString(
                R.string.points_purchase_pending
            )

            rewardState.errorCode == "not_enough" -> getString(
                R.string.points_purchase_not_enough
            )

            rewardState.errorCode == "reward_expired" -> getString(
                R.string.reward_expired
            )

            rewardState.errorCode == "reward_reversed" -> getString(
                R.string.reward_reversed
            )

            rewardState.errorCode == "balance_unavailable" -> getString(
                R.string.points_balance_unavailable
            )

            rewardState.errorCode in listOf(
                "ads_unavailable",
                "ad_timeout",
                "provider_unavailable",
                "ssv_provider_unavailable"
            ) -> getString(R.string.ads_unavailable_offline)

            rewardState.errorCode == "ad_not_earned" -> getString(
                R.string.ad_error_not_completed
            )

            // The error codes "daily_cap" and "disabled" are skipped here on purpose. They fall
            // through to the wallet checks below, which show the matching cap or disabled message
            // from pointsState.
            rewardState.errorCode.isNotBlank() && rewardState.errorCode !in listOf(
                "daily_cap",
                "disabled"
            ) -> getString(R.string.reward_error)

            !pointsState.ok -> getString(2131887160)
            !pointsState.enabled -> getString(2131887171)
            pointsState.dailyCapReached -> getString(2131887172)
            !adAvailability.isAvailable() -> getString(
                R.string.ads_unavailable_offline
            )

            // The bonus target text is only reached when there is no error and the wallet allows
            // earning. Its time is formatted by formatTimeOfDay, which falls back to the raw
            // stamp.
            rewardState.bonusTarget == "no_ads" -> getString(
                R.string.reward_bonus_status,
                formatTimeOfDay(pointsState.noAdsUntil)
            )

            rewardState.bonusTarget == "download" -> getString(
                R.string.reward_download_bonus_status,
                formatTimeOfDay(pointsState.downloadUntil)
            )

            else -> getString(
                2131887173,
                (pointsState.dailyAdCap - pointsState.rewardAdsToday).coerceAtLeast(0)
            )
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        @JvmStatic
        fun canPurchase(
            activity: PointsActivity,
            pending: Boolean,
            kind: String,
            price: Int,
            active: Boolean
        ): Boolean {
            // While a purchase is in progress, only the button whose kind matches purchaseKind
            // stays enabled. Otherwise, buying needs a good, enabled, non-VIP wallet, no pending
            // or failed ad, no active period and enough points. For example, balance 90 against
            // price 100 returns false.
            return !activity.rewardState.isBusy() && (if (activity.rewardState.purchaseKind.isNotBlank()) activity.rewardState.purchaseKind == kind else activity.pointsState.ok && activity.pointsState.enabled && !activity.pointsState.vip && !pending && !active && !activity.rewardState.adFailed && activity.pointsState.balance >= price)
        }

        @JvmStatic
        fun getPurchaseLabel(
            activity: PointsActivity,
            kind: String,
            price: Int,
            active: Boolean
        ): String {
            // The in-progress label comes before the active label, so the button being bought
            // shows its progress text even for VIP users.
            return when {
                activity.rewardState.purchaseKind == kind -> activity.getString(2131887208)
                activity.pointsState.vip || active -> activity.getString(R.string.points_active)
                else -> activity.getString(2131887163, price)
            }
        }

        @JvmStatic
        fun formatTimeOfDay(stamp: String): String =
            runCatching {
                SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.US
                ).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(stamp)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) }
            }.getOrNull() ?: stamp
    }
}
