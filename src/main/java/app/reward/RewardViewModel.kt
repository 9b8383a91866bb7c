/*
 * Holds the points and reward screen state in LiveData and coordinates the refresh, spend,
 * verification and ad-claim coroutines. Every public entry point first calls reset(), which
 * notices an account session change and drops jobs and in-memory ids. Each coroutine captures the
 * generation counter, and isCurrent lets it detect that it has become stale. The pending reward
 * token, the reward request id and the pending spend are kept under account-scoped keys, so an
 * interrupted claim or spend resumes when the view model is created again or after reset.
 * emitState rebuilds the whole PointsScreenState, taking any field not passed from the current
 * value.
 */
package app.reward

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.PointsState
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class RewardViewModel : ViewModel() {

    /**
     * The phase set here is replaced straight away by restorePersisted in init.
     */
    val stateLiveData = MutableLiveData(
        PointsScreenState(points = RemoteRepository.getPointsState())
    )

    /**
     * The session generation that the in-memory state belongs to, which reset compares with
     * SessionStore.
     */
    internal var sessionStart = SessionStore.sessionGeneration
    /**
     * Incremented by reset and by purchase. refresh and verify capture the counter without
     * incrementing it.
     */
    internal var generation = 0L

    /**
     * verify does nothing unless this is true.
     */
    private var visible = false

    internal var loadJob: Job? = null
    private var spendJob: Job? = null
    private var verifyJob: Job? = null
    /**
     * Written by RewardClaimFlow for its ad timeout watcher.
     */
    internal var earnJob: Job? = null

    /**
     * Non-null only after the token has been stored, and while it is set purchase is refused.
     */
    internal var pendingToken: PendingSpend? = null

    /**
     * Non-blank means a reward claim request is outstanding, and emitState turns this into
     * rewardRequestPending.
     */
    internal var requestId: String = ""
    /**
     * spendId and spendKind are set and cleared together, and emitState copies spendKind into
     * pendingSpendKind.
     */
    internal var spendId: String = ""
    internal var spendKind: String = ""

    init {
        restorePersisted()
    }

    /**
     * Both checks must hold. For example, a flow that captured generation 3 is stale once purchase
     * has moved the counter to 4, even if the session is unchanged.
     */
    internal fun isCurrent(value: Long) =
        value == generation && sessionStart == SessionStore.sessionGeneration

    // Drops all in-memory state when the account session has changed.
    internal fun reset() {
        if (sessionStart == SessionStore.sessionGeneration) {
            return
        }
        // The counter is incremented before the jobs are cancelled, so any coroutine that still
        // runs fails its isCurrent check.
        generation++
        loadJob?.cancel(null)
        spendJob?.cancel(null)
        verifyJob?.cancel(null)
        earnJob?.cancel(null)
        sessionStart = SessionStore.sessionGeneration
        pendingToken = null
        requestId = ""
        spendId = ""
        spendKind = ""
        // The state is rebuilt from scratch, and restorePersisted then loads the new account's
        // stored values.
        stateLiveData.value = PointsScreenState(points = RemoteRepository.getPointsState())
        restorePersisted()
    }

    internal fun currentState() = stateLiveData.value ?: PointsScreenState()

    fun refresh() {
        reset()
        val activeLoad = loadJob?.isActive == true
        // Skips the refresh while a load is already active or the screen reports busy.
        if (activeLoad || currentState().isBusy()) {
            return
        }
        loadJob = viewModelScope.launch {
            pointsRefreshCoroutine(sessionStart, this@RewardViewModel, generation, this)
        }
    }

    fun onVisibilityChanged(value: Boolean) {
        visible = value
        reset()
        // Hiding the screen cancels verification and moves VERIFYING back to PENDING, so showing
        // the screen again retries it.
        if (!value) {
            verifyJob?.cancel(null)
            if (currentState().phase == RewardState.VERIFYING) {
                emitState(RewardState.PENDING)
            }
            return
        }
        // Pending tokens are verified when the screen appears, except while an ad is being
        // prepared or shown.
        if (pendingToken != null && currentState().phase !in arrayOf(
                RewardState.SHOWING,
                RewardState.AD_PLAYING,
                RewardState.PREPARING
            )
        ) {
            verify(automatic = false)
        } else {
            refresh()
        }
    }

    fun purchase(kind: String) {
        reset()
        if (kind !in arrayOf("no_ads", "download")) {
            return
        }
        // No spend may start while a reward token or claim request is outstanding.
        if (currentState().isBusy() || pendingToken != null || requestId.isNotBlank()) {
            return
        }
        // An unfinished spend of the other kind blocks this one. The same kind resumes with its
        // stored id.
        if (spendId.isNotBlank() && spendKind != kind) {
            return
        }
        // Balance checks apply only to a new spend, not to resuming one.
        if (spendId.isBlank()) {
            val balance = currentState().points
            if (!balance.ok) {
                emitState(reason = "balance_unavailable")
                return
            }
            if (!balance.enabled) {
                emitState(reason = "disabled")
                return
            }
            // VIP accounts, and items that are already active, return without emitting anything.
            if (balance.vip || if (kind == "no_ads") {
                    SessionStore.isNoAdsActive()
                } else {
                    SessionStore.isDownloadPointsActive()
                }
            ) {
                return
            }
            // For example, a balance of 50 with a noAdsPrice of 80 emits "not_enough".
            if (balance.balance < if (kind == "no_ads") balance.noAdsPrice else balance.downloadPrice) {
                emitState(reason = "not_enough")
                return
            }
            // A UUID string of 36 characters satisfies the [A-Za-z0-9_-]{16,80} check in
            // restorePersisted, so the stored spend is restored later.
            spendId = UUID.randomUUID().toString()
            spendKind = kind
            SessionStore.putString(
                SessionStore.accountKey("points_spend_pending_v1"),
                JSONObject().put("id", spendId).put("kind", kind).toString()
            )
        }
        // Incrementing the counter makes any in-flight refresh, verification or claim stale before
        // the spend starts.
        generation++
        val current = generation
        loadJob?.cancel(null)
        val id = spendId
        // confirmedSpendKind is cleared while the spend runs.
        emitState(RewardState.SPENDING, confirmedSpendKind = "")
        spendJob = viewModelScope.launch {
            pointsSpendCoroutine(id, kind, this@RewardViewModel, current, this)
        }
    }

    fun verify(automatic: Boolean) {
        reset()
        if (!visible) {
            return
        }
        if (verifyJob?.isActive == true || currentState().phase in arrayOf(
                RewardState.SHOWING,
                RewardState.AD_PLAYING
            )
        ) {
            return
        }
        val token = pendingToken ?: return
        loadJob?.cancel(null)
        // The counter is captured without incrementing it, so verification stays current unless
        // reset or purchase runs meanwhile.
        val current = generation
        emitState(RewardState.VERIFYING)
        verifyJob = viewModelScope.launch {
            RewardConfirmationTimeout(automatic, this@RewardViewModel, current, token).run()
        }
    }

    private fun restorePersisted() {
        // A missing key becomes "", JSONObject("") throws, and runCatching turns that into null.
        // The token must be 32 hex characters and expires must be positive. A missing protocol
        // defaults to 1, which makes the token legacy.
        pendingToken = runCatching {
            val value = JSONObject(
                SessionStore.getString(SessionStore.accountKey("points_reward_pending_v1"), null)
                    .orEmpty()
            )
            val token = value.optString("token")
            val expires = value.optLong("expires")
            if (Regex("[a-fA-F0-9]{32}").matches(token) && expires > 0L) {
                PendingSpend(
                    token = token,
                    expires = expires,
                    legacy = value.optInt("protocol", 1) < 2
                )
            } else {
                null
            }
        }.getOrNull()
        // Only a lowercase version-4 UUID is kept, which is the form UUID.randomUUID().toString()
        // produces, and anything else becomes "".
        requestId = SessionStore.getString(
            SessionStore.accountKey("points_reward_request_v2"), null
        )
            .takeIf {
                it != null &&
                    Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}").matches(it)
            }.orEmpty()
        // Invalid or missing spend data leaves spendId and spendKind unchanged.
        runCatching {
            val value = JSONObject(
                SessionStore.getString(SessionStore.accountKey("points_spend_pending_v1"), null)
                    .orEmpty()
            )
            val id = value.optString("id")
            val kind = value.optString("kind")
            if (Regex("[A-Za-z0-9_-]{16,80}").matches(id) && kind in arrayOf("no_ads", "download")) {
                spendId = id
                spendKind = kind
            }
        }
        // The phase is chosen by priority. For example, a stored token together with a request id
        // gives PENDING, and any pending spend outranks both.
        emitState(
            phase = when {
                spendId.isNotBlank() -> RewardState.SPEND_PENDING
                pendingToken != null -> RewardState.PENDING
                requestId.isNotBlank() -> RewardState.REQUEST_PENDING
                else -> RewardState.IDLE
            }
        )
    }

    /**
     * The in-memory token changes only once the stored copy has been written.
     */
    internal fun savePendingToken(value: PendingSpend): Boolean {
        val saved = SessionStore.putAndCommit(
            SessionStore.accountKey("points_reward_pending_v1"),
            JSONObject()
                .put("token", value.token)
                .put("expires", value.expires)
                .put("protocol", if (value.legacy) 1 else 2)
                .toString()
        )
        if (saved) {
            pendingToken = value
        }
        return saved
    }

    internal fun reportFailure(
        phase: RewardState,
        reason: String = "",
        creditedPoints: Int = currentState().creditedPoints,
        legacyReward: Boolean = currentState().legacyReward,
        legacyWalletBalance: Int = currentState().legacyWalletBalance,
    ) {
        // Both keys are cleared in one commit. If the commit fails, the in-memory token and id are
        // kept and storage_unavailable is shown, so the state still matches storage.
        val cleared = SessionStore.commitStrings(
            mapOf(
                SessionStore.accountKey("points_reward_pending_v1") to null,
                SessionStore.accountKey("points_reward_request_v2") to null,
            )
        )
        if (!cleared) {
            emitState(
                if (pendingToken == null) RewardState.REQUEST_PENDING else RewardState.PENDING,
                reason = "storage_unavailable",
            )
            return
        }
        pendingToken = null
        requestId = ""
        emitState(
            phase,
            reason = reason,
            creditedPoints = creditedPoints,
            legacyReward = legacyReward,
            legacyWalletBalance = legacyWalletBalance,
        )
    }

    /**
     * reason defaults to "", so any call without a reason clears the error. pendingSpendKind and
     * rewardRequestPending are read from the fields, so those fields must be updated before this
     * is called.
     */
    internal fun emitState(
        phase: RewardState = currentState().phase,
        reason: String = "",
        points: PointsState = currentState().points,
        creditedPoints: Int = currentState().creditedPoints,
        confirmedSpendKind: String = currentState().confirmedSpendKind,
        legacyReward: Boolean = currentState().legacyReward,
        legacyWalletBalance: Int = currentState().legacyWalletBalance,
    ) {
        stateLiveData.value = PointsScreenState(
            points = points,
            phase = phase,
            error = reason,
            creditedPoints = creditedPoints,
            pendingSpendKind = spendKind,
            confirmedSpendKind = confirmedSpendKind,
            rewardRequestPending = requestId.isNotBlank(),
            legacyReward = legacyReward,
            legacyWalletBalance = legacyWalletBalance,
        )
    }


    /** The points screen is shown (true) or hidden (false). */
    fun setActive(value: Boolean) = onVisibilityChanged(value)

    /** Checks the stored reward token with the server again. */
    fun requestReward(automatic: Boolean) = verify(automatic)

    /** Claims a stored reward token, or else reloads the wallet. */
    fun claimReward() {
        reset()
        if (pendingToken != null) verify(automatic = false) else refresh()
    }
}
