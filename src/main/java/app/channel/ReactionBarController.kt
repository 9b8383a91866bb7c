/*
 * Keeps a like/dislike bar in step with the signed-in user's reaction to one content id and wires
 * three extra action rows. bind sets the id and calls fetchReaction, which launches a coroutine on
 * the host's lifecycle scope. toggleReaction works out the next action from the cached result and
 * posts it on the IO dispatcher under a mutex, and render repaints from result and loading. Every
 * entry point first calls resetIfStale, which compares stamp with SessionStore.sessionGeneration
 * so a result from an earlier session is dropped. Responses are kept only while isCurrent still
 * holds for the id and generation captured at launch.
 */
package app.channel

import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import app.auth.AuthDialogs
import databinding.ReactionBarBinding
import app.diagnostics.SwitchTask
import app.jobs.BaseActivity
import app.library.SessionStore
import androidx.core.content.ContextCompat
import com.garvenix.orgs.data.remote.Repo.ReactionResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import com.garvenix.orgs.R

class ReactionBarController(
    val host: BaseActivity,
    val kind: String,
    val binding: ReactionBarBinding,
    action1: () -> Any?,
    action2: () -> Any?,
    action3: () -> Any?,
) {
    /**
     * Nothing in this class sets this flag; while it is false, fetchReaction and toggleReaction
     * return at once and isCurrent rejects every response.
     */
    var loggedIn = false

    /**
     * True from the start of a toggle until its coroutine's finally block; render disables both
     * rows and dims the background while it is set.
     */
    var loading = false
    /**
     * Set before the fetch coroutine launches, so repeated calls do not start a second fetch;
     * toggleReaction also returns while it is true.
     */
    var fetched = false
    /**
     * Null means the state is unknown: render shows "—" and toggleReaction fetches instead of
     * posting.
     */
    var result: ReactionResult? = null

    // Serializes reaction requests.
    val job: Mutex = Mutex()

    var contentId: String = ""
    /**
     * The session generation that result belongs to; resetIfStale clears result when the two
     * differ.
     */
    var stamp: Long = SessionStore.sessionGeneration
    /**
     * Whether the host screen is in the foreground; the channel screen clears it on pause and sets it
     * on resume. It is the flag the fetch and toggle paths read as loggedIn.
     */
    var visible: Boolean
        get() = loggedIn
        set(value) { loggedIn = value }

    companion object {
        /**
         * All five checks must hold: logged in, host neither finishing nor destroyed, still bound
         * to id, and the generation unchanged since runJob was captured.
         */
        fun isCurrent(controller: ReactionBarController,id: String,runJob: Long): Boolean
        {
            return (controller.loggedIn && !controller.host.isFinishing && !controller.host.isDestroyed && controller.contentId == id && runJob == SessionStore.sessionGeneration)
        }

        suspend fun requestReaction(controller: ReactionBarController,id: String,action: String,runJob: Long): ReactionResult? {
            // fetchReaction (ReactionFetcher.kt) runs on Dispatchers.IO, and its value is
            // returned as is.
            return withContext(Dispatchers.IO) { controller.fetchReaction(id, action, runJob) }
        }

    }

    init {
        // Any other kind throws IllegalArgumentException before any listener is attached.
        require(kind == "channel" || kind == "match")
        binding.likeRow.setOnClickListener(ReactionClickListener(this,0))
        binding.dislikeRow.setOnClickListener(ReactionClickListener(this,1))
        binding.firstActionRow.setOnClickListener(ActionClickListener(0,action1))
        binding.secondActionRow.setOnClickListener(ActionClickListener(1,action2))
        binding.thirdAction.setOnClickListener(ActionClickListener(2,action3))
        // Paints the empty state ("—", inactive colours) before any data arrives.
        render()
    }

    /** Fetch the current user's reaction for this item; no-op when logged out or no id. */
    fun fetchReaction()
    {
        resetIfStale()
        val contentId = this.contentId

        // A blank id means bind has not been called yet.
        if (!loggedIn || fetched || loading || contentId.isBlank())
            return

        val userId = SessionStore.sp.getString("user_id", "")
        if (userId.isNullOrEmpty()) return

        // Captured before launch so the submitter can tell whether the session changed while the
        // request ran.
        val stamp_snapshot = SessionStore.sessionGeneration
        fetched = true
        host.lifecycleScope.launch { submitReaction(contentId, stamp_snapshot) }


    }

    /** Repaint the like/dislike icons + counts from [result] (activated colors + rounded counts). */
    fun render() {
        val s = result
        val activated = ContextCompat.getColor(host, R.color.accent_color)
        val inactive  = ContextCompat.getColor(host, R.color.inactive)

        binding.likeIcon.setImageResource(if (s?.liked == true) 2131231294 else 2131231293)

        binding.dislikeIcon.apply {
            setImageResource(if (s?.disliked == true) 2131231240 else 2131231293)
            rotation = if (s?.disliked == true) 0f else 180f
        }

        binding.likeIcon.setColorFilter(if (s?.liked == true) activated else inactive)
        binding.dislikeIcon.setColorFilter(if (s?.disliked == true) activated else inactive)

        binding.likeCount.setTextColor(if (s?.liked == true) activated else inactive)
        binding.dislikeCount.setTextColor(if (s?.disliked == true) activated else inactive)

        binding.reactionBackground.setBackgroundResource(if (s?.liked == true || s?.disliked == true) 2131230850 else 2131230849)

        // Worked examples: 999 shows "999", 1234 shows "1.2K", 2500000 shows "2.5M". Locale.US
        // keeps the decimal point a dot, and a null result shows "—".
        binding.likeCount.text = s?.likes?.let { l -> if (l >= 1_000_000) String.format(Locale.US, "%.1fM", l / 1_000_000.0) else if (l >= 1_000) String.format(Locale.US, "%.1fK", l / 1_000.0)  else l.toString() } ?: "—"

        binding.dislikeCount.text = s?.dislikes?.let { l -> if (l >= 1_000_000) String.format(Locale.US, "%.1fM", l / 1_000_000.0) else if (l >= 1_000) String.format(Locale.US, "%.1fK", l / 1_000.0)  else l.toString() }?: "—"

        // A zero or missing count hides its label.
        ViewUtils.setVisible(binding.likeCount, (s?.likes ?: 0) > 0)
        ViewUtils.setVisible(binding.dislikeCount, (s?.dislikes ?: 0) > 0)


        // Disable the like/dislike rows and dim the background while a request is in flight.
        binding.likeRow.setEnabled(!loading)
        binding.dislikeRow.setEnabled(!loading)
        binding.reactionBackground.setAlpha(if (loading) 0.7f else 1.0f)
    }

    /** Clear the shown reaction when the session generation has changed. */
    fun resetIfStale() {
        val curGen = SessionStore.sessionGeneration

        // Only a changed generation triggers the reset, so repeated calls are cheap.
        if (stamp != curGen)
        {
            stamp = curGen
            result = null
            render()
        }
    }

    /**
     * Bind to a new content id — reset the shown reaction and fetch
     * the current user's reaction when logged in.
     */
    fun bind(id: String)
    {
        resetIfStale()
        // Binding the same id again keeps the current result and only refetches.
        if (contentId != id) {
            contentId = id
            result = null     // clear the OLD channel's paint
            render()          // and show "—"
        }
        if (loggedIn) fetchReaction()
    }


    /**
     * Toggle like ([dislike] == false) or dislike ([dislike] == true): derive the next
     * action from the current [result], post it (login-gated), and render the server-reconciled state.
     */
    fun toggleReaction(dislike: Boolean) {

        resetIfStale()
        if (!loggedIn || loading || fetched || contentId.isBlank()) return

        val userId = SessionStore.sp.getString("user_id", "")
        // With no stored user_id, a login dialog is shown instead of posting.
        if (userId.isNullOrEmpty()) {
            AuthDialogs.showLoginDialog(host, SwitchTask(8,this))

            return
        }

        // Without a cached result there is no state to toggle from, so the current reaction is
        // fetched first.
        if (result == null) {
            fetchReaction(); return
        }

        val id    = contentId
        val stamp = SessionStore.sessionGeneration
        val cur   = result!!
        // Pressing the active reaction clears it. For example, like while liked gives "none", and
        // dislike while not disliked gives "dislike".
        val action = if (dislike) { if (cur.disliked) "none" else "dislike" }    else           { if (cur.liked)    "none" else "like"    }

        loading = true
        render()
        host.lifecycleScope.launch {
            val mutex = job
            try {
                var r: ReactionResult? = null
                // Holding the mutex means overlapping toggles send their requests one at a time.
                mutex.lock(null)
                try {
                    if (isCurrent(this@ReactionBarController, id, stamp))
                    {
                        r = requestReaction(this@ReactionBarController, id, action, stamp)

                        if (r == null && isCurrent(this@ReactionBarController, id, stamp))
                        {
                            // No result came back: show a message, then request again with an empty action.
                            ViewUtils.showToast(host, host.getString(R.string.reaction_bar_controller_toast))
                            r = requestReaction(this@ReactionBarController, id, "", stamp)
                        }
                    }
                } finally {
                    mutex.unlock(null)
                }

                // The result is dropped if the id or session changed during the request, or if
                // both attempts returned null.
                if (isCurrent(this@ReactionBarController, id, stamp) && r != null)
                    result = r

            } finally {
                // Runs even on failure or cancellation, so the rows are never left disabled.
                loading = false
                resetIfStale()
                render()

                // If the bound id or the session changed while the request
                // was in flight, fetch the reaction again.
                if (loggedIn && (contentId != id || stamp != SessionStore.sessionGeneration))
                    fetchReaction()
            }
        }
    }
}
