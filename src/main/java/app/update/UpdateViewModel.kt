/*
 * Holds the update state shown to the UI and starts or cancels runs of DownloadAndVerifyJob. A
 * process-wide AtomicBoolean lets only one instance own update work at a time; any other instance
 * only shows update_busy. Each launch or cancel increments a generation under the
 * generationCounter lock. Each job carries its generation as a token, and publishIfCurrent drops
 * states from jobs whose token is no longer current.
 */
package app.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.core.holder.TaggedHolder
import app.data.UpdateRepository
import app.library.UpdateGate
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The UI only sees the read-only stateView; all writes go through this flow.
     */
    internal val stateFlow = MutableStateFlow(DownloadState())
    
    val stateView: StateFlow<DownloadState> = stateFlow

    internal var installer: TaggedHolder? = null
    @Volatile
    internal var pendingSession: SavedUpdate? = null
    internal val scope = UpdateRepository()
    private var activeJob: Job? = null
    /**
     * Serves as the lock for generation and lastReportedAt as well as holding them.
     */
    internal val generationCounter = AnimatorUpdater().also { it.lastReportedBytes = -1L }
    internal val sessionId = UUID.randomUUID().toString()

    /**
     * Evaluated once at construction: the first instance to flip the flag owns update work until
     * onCleared releases it.
     */
    private val ownsInstance = instanceActive.compareAndSet(false, true)

    init {
        if (!ownsInstance) {
            stateFlow.value = DownloadState(
                phase = UpdatePhase.ERROR,
                reason = "update_busy"
            )
        } else {
            // The owning instance starts a check as soon as it is created.
            launchWork(UpdatePhase.CHECKING, cacheStateLoader(this))
        }
    }

    fun reportInstallerUnavailable() {
        stateFlow.value = stateFlow.value.copy(reason = "installer_unavailable")
    }

    /**
     * Only the reason is reset; the phase stays as it was.
     */
    fun clearError() {
        stateFlow.value = stateFlow.value.copy(reason = "")
    }

    /**
     * The flag is released only after the cancelled job completes, so a new instance cannot begin
     * work while the old job is still writing files.
     */
    override fun onCleared() {
        cancelWork()
        if (ownsInstance) {
            val job = activeJob
            if (job == null) {
                instanceActive.set(false)
            } else {
                job.invokeOnCompletion { instanceActive.set(false) }
            }
        }
    }

    fun startVerification() {
        if (!ownsInstance) {
            return
        }
        // Ignored while checking, downloading or verifying; from paused, ready or error it starts
        // a new run.
        if (stateFlow.value.phase !in activeStates) {
            launchWork(UpdatePhase.VERIFYING) { DownloadAndVerifyJob(it) }
        }
    }

    private fun launchWork(action: UpdatePhase, block: suspend (Long) -> Unit) {
        val previous = activeJob
        // Incrementing under the lock gives the new job a token that no older job holds, and
        // resets lastReportedAt for the new run.
        val token = synchronized(generationCounter) {
            generationCounter.lastReportedAt = 0L
            ++generationCounter.generation
        }
        stateFlow.value = stateFlow.value.copy(phase = action, reason = "")
        activeJob = viewModelScope.launch {
            // The previous job is cancelled and joined before the new block runs, so two runs
            // never write the same APK or state file at once.
            previous?.cancelAndJoin()
            coroutineScope(downloadJob(null, this@UpdateViewModel, token, block))
        }
    }

    internal fun cancelWork() {
        if (!ownsInstance) {
            return
        }
        // Incrementing the generation turns every later publish from the in-flight job into a
        // no-op, so PAUSED set below is not overwritten.
        synchronized(generationCounter) {
            generationCounter.lastReportedAt = 0L
            generationCounter.generation += 1L
        }
        // getAndSet(null) takes whatever pendingCancel holds and clears it, so it is cancelled at
        // most once.
        scope.pendingCancel.getAndSet(null)?.cancel()
        activeJob?.cancel()
        // Only an active phase becomes PAUSED; READY and ERROR are left unchanged.
        if (stateFlow.value.phase in activeStates) {
            stateFlow.value = stateFlow.value.copy(phase = UpdatePhase.PAUSED, reason = "")
        }
    }

    internal fun resolveUpdateUrl(): String {
        var url = ServerConfigManager.getRemoteStringOrDefault("public_website_url", "")
        // Fallback order is public_website_url, then public_landing_url, then UpdateGate's URL or
        // the update_url key; the chosen URL and current token go to descriptorUrl.
        if (url.isBlank()) {
            url = ServerConfigManager.getRemoteStringOrDefault("public_landing_url", "")
        }
        if (url.isBlank()) {
            url = if (UpdateGate.active) UpdateGate.downloadUrl else ServerConfigManager.getRemoteStringOrDefault("update_url", "")
        }
        val token = ServerConfigManager.apiConfig.origin()
        return FilterState.descriptorUrl(url, token)
    }

    /**
     * Example: a job holds token 3, cancelWork raises the generation to 4, and the job's later
     * VERIFYING state is discarded.
     */
    internal fun publishIfCurrent(trackedGeneration: Long, state: DownloadState) {
        synchronized(generationCounter) {
            if (trackedGeneration == generationCounter.generation) {
                stateFlow.value = state
            }
        }
    }

    // The install screen's calls.
    internal val installGate get() = generationCounter
    internal val mutableState get() = stateFlow

    fun appContext(): Application = getApplication()

    /** Downloads the latest update; a saved partial download of the same artifact continues. */
    fun startUpdate() {
        if (ownsInstance) launchWork(UpdatePhase.DOWNLOADING) { DownloadAndVerifyJob(it) }
    }

    /** Continues a paused partial download; false when there is none to continue. */
    fun resumeDownload(): Boolean {
        val state = stateFlow.value
        if (!ownsInstance || state.phase != UpdatePhase.PAUSED || pendingSession == null || state.bytes <= 0L) return false
        launchWork(UpdatePhase.DOWNLOADING) { DownloadAndVerifyJob(it) }
        return true
    }

    /**
     * Admits a verified download for install: installJob checks it against the live descriptor,
     * verifies it again and publishes READY with a fresh ticket, which the screen then installs.
     */
    fun admitReadyForInstall(): Boolean {
        if (!ownsInstance || stateFlow.value.phase != UpdatePhase.READY) return false
        launchWork(UpdatePhase.VERIFYING, installJob(this))
        return true
    }

    /** Stops a verification that is still running when the screen leaves the foreground. */
    fun stopVerification() {
        if (stateFlow.value.phase == UpdatePhase.VERIFYING) cancelWork()
    }

    fun fail(reason: String) {
        stateFlow.value = stateFlow.value.copy(phase = UpdatePhase.ERROR, reason = reason, readyToken = 0)
    }

    /** Withdraws an unclaimed install ticket; the verified download stays for a later admission. */
    fun holdReady() {
        synchronized(generationCounter) { generationCounter.installTicket = 0L }
        stateFlow.value = stateFlow.value.copy(readyToken = 0)
    }

    /** Stops the running work; a partial download stays on disk to be continued. */
    fun pauseDownload() = cancelWork()

    companion object {
        internal val instanceActive = AtomicBoolean(false)
        private val activeStates = setOf(
            UpdatePhase.CHECKING,
            UpdatePhase.DOWNLOADING,
            UpdatePhase.VERIFYING
        )
    }
}
