/*
 * Runs the in-app update flow on a code-built screen that follows UpdateViewModel's DownloadState
 * flow. Each state goes through renderState, which sets the message, progress and buttons.
 * renderState also tries to install once the state carries a ready token. An install claims that
 * token through the view model's installGate, so one download is installed only once. From API 24
 * on, the install goes through the system install intent, after getting the unknown-sources
 * permission on API 26+. On older versions a PackageInstaller session is written here, and its
 * result comes back through onNewIntent. Calls that show UI wait until the lifecycle is RESUMED,
 * so the resume callbacks repeat them.
 */
package com.garvenix.orgs.ui.update

import android.app.PendingIntent
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.jobs.BaseActivity
import app.update.DownloadState
import app.update.UpdatePhase
import app.update.UpdateViewModel
import com.google.android.material.button.MaterialButton
import com.garvenix.orgs.R
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import java.io.File

class InternalUpdateActivity : BaseActivity() {

    lateinit var message: TextView
    lateinit var detail: TextView
    lateinit var progress: ProgressBar
    lateinit var primary: MaterialButton
    lateinit var cancel: MaterialButton
    /**
     * The pending-session operation that was current when the unknown-sources settings screen
     * opened. It is checked against the view model when the user returns.
     */
    var pendingPermissionOperation: String? = null
    /**
     * Set only by the settings-screen result callback, so handlePermissionResult acts once per
     * trip to settings.
     */
    var awaitingPermissionResult = false

    val viewModelDelegate = viewModels<UpdateViewModel>()
    val updateViewModel get() = viewModelDelegate.value
    var installJob: Job? = null
    /**
     * Id of a PackageInstaller session created on pre-N devices. -1 means none is active, and
     * primary is disabled while it is 0 or more.
     */
    var legacySessionId = -1
    /**
     * A confirmation intent that is waiting until the activity is resumed before it is launched.
     */
    var pendingInstallIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved operation is restored only when the saved session id matches the view model's
        // current one, so a new update session never inherits a stale permission request.
        if (savedInstanceState?.getString("update_session")==updateViewModel.sessionId)
            pendingPermissionOperation=savedInstanceState?.getString("update_permission_operation")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(ContextCompat.getColor(context, R.color.surface))
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(20), 0, dp(20))
        }

        content.addView(TextView(this).apply {
            text = getString(R.string.update_title)
            textSize = 23f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        message = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, dp(12))
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        }
        content.addView(message, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            isIndeterminate = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        content.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)).apply {
            topMargin = dp(12)
            bottomMargin = dp(12)
        })

        detail = TextView(this).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setPadding(0, dp(8), 0, dp(8))
        }
        content.addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        content.addView(TextView(this).apply {
            text = getString(R.string.foreground_install_note)
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, dp(10))
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val scrollView = ScrollView(this).apply {
            isFillViewport = true
            addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        root.addView(scrollView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        primary = createActionButton(R.string.update_action) { startOrAdmitInstall() }
        cancel = createActionButton(R.string.update_cancel_action) { updateViewModel.cancelWork(); finish() }
        root.addView(primary, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(cancel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(createActionButton(R.string.update_hide_action) { hideWithoutCanceling() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // Every state the flow emits is rendered, and rendering may start an install once a ready
        // token appears.
        lifecycleScope.launch {
            updateViewModel.stateFlow.collect { state -> renderState(state) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The lifecycle may not yet report RESUMED during onResume, and these calls return early
        // below RESUMED. They are repeated in onPostResume for that reason.
        renderState(updateViewModel.stateFlow.value)
        handlePermissionResult()
    }

    override fun onPostResume() {
        super.onPostResume()
        renderState(updateViewModel.stateFlow.value)
        handlePermissionResult()
        // Launches a confirmation intent that arrived while the activity was not resumed.
        launchPendingInstallIntent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("update_session", updateViewModel.sessionId)
        outState.putString("update_permission_operation", pendingPermissionOperation)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles only the pre-N installer result broadcast: the action and the session extra
        // match what launchLegacyInstall puts in its PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || intent.action != packageName + ".UPDATE_INSTALL_RESULT") return
        if (legacySessionId < 0) return
        val sessionId = intent.getIntExtra("legacy_update_session", -1)
        if (sessionId != legacySessionId) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Pending user action: the embedded confirmation intent is stored and launched now or on
        // the next resume. Any other status ends the legacy session and clears the error on
        // success or reports the failure otherwise.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            pendingInstallIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT)
            launchPendingInstallIntent()
        } else {
            legacySessionId = -1
            pendingInstallIntent = null
            if (status == PackageInstaller.STATUS_SUCCESS) updateViewModel.clearError() else updateViewModel.fail("installer_session_failed")
        }
    }

    override fun onStop() {
        keepScreenOn = false
        // A copy job is cancelled only before a legacy session exists. Once a session id is
        // recorded, the job runs on through stop.
        if (legacySessionId < 0) installJob?.cancel()
        updateViewModel.stopVerification()
        super.onStop()
    }

    override fun isConnectivityCheckEnabled(): Boolean = false

    @Suppress("DEPRECATION")
    var keepScreenOn: Boolean
        get() = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        set(value) {
            if (value) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

    /**
     * Converts dp to pixels, rounded to nearest: at density 2.625, dp(20) = (52.5 + 0.5).toInt() =
     * 53.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun createActionButton(textResource: Int, action: () -> Unit): MaterialButton = MaterialButton(this, null).apply {
        setText(textResource)
        minHeight = dp(48)
        setOnClickListener { action() }
    }

    /**
     * Maps a DownloadState onto the views. The phase ordinal picks the message and the primary
     * label: 0 checking, 1 downloading, 2 verifying, 3 ready, 4 available, 5 failed, 6 installing.
     * An unexpected ordinal throws.
     */
    fun renderState(state: DownloadState) {
        val busy = state.phase == UpdatePhase.DOWNLOADING
        val canCancel = state.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING)
        var messageResource = when (state.phase.ordinal) {
            0 -> R.string.update_checking
            1 -> R.string.update_downloading
            2 -> R.string.update_verifying
            3 -> R.string.update_ready_install
            4 -> R.string.update_available
            5 -> R.string.update_failed
            6 -> R.string.updating
            else -> throw NoWhenBranchMatchedException()
        }
        // A reported reason overrides the phase message.
        if (state.reason.isNotBlank()) {
            // Several reasons share one string, and any unlisted reason falls back to the generic
            // error.
            messageResource = when (state.reason) {
                "update_busy" -> R.string.update_busy
                "signature_unavailable" -> R.string.update_file_failed
                "update_changed" -> R.string.update_latest_retry
                "already_current" -> R.string.update_already_current
                "storage_unavailable" -> R.string.update_storage_failed
                "package_mismatch" -> R.string.update_file_failed
                "file_verification_failed" -> R.string.update_file_failed
                "signature_incompatible" -> R.string.update_signature_failed
                "install_permission_required" -> R.string.update_install_permission_denied
                "installer_unavailable" -> R.string.update_installer_unavailable
                "descriptor_invalid", "update_unavailable", "public_origin_unavailable" -> R.string.update_unavailable
                else -> R.string.update_error
            }
        }
        message.setText(messageResource)
        // The bar stays visible while work can be cancelled or a size is known. It is
        // indeterminate while checking or verifying, or while the total is unknown.
        progress.visibility = if (canCancel || state.total > 0L) View.VISIBLE else View.GONE
        progress.isIndeterminate = state.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.VERIFYING) || state.total <= 0L
        // Progress is in tenths of a percent, with bytes clamped to the total: 512000 of 1024000
        // gives 512000 * 1000 / 1024000 = 500.
        progress.progress = if (state.total > 0L) (state.bytes.coerceIn(0L, state.total) * 1000 / state.total).toInt() else 0
        // Sizes are shown in KiB through integer division, so 1536 bytes reads as 1.
        detail.text = if (state.total > 0L) getString(R.string.update_progress_version, state.version, (state.bytes / 1024).toString(), (state.total / 1024).toString()) else ""
        progress.contentDescription = detail.text
        // Primary is disabled during cancellable phases, when already current, while a legacy copy
        // runs, and while a legacy session is open.
        primary.isEnabled = !canCancel && state.reason != "already_current" && installJob?.isActive != true && legacySessionId < 0
        primary.setText(
            when (state.phase.ordinal) {
                // In the available phase, a partial download (0 < bytes < total) is offered as
                // continue instead of a fresh update.
                4 -> if (state.bytes > 0L && state.bytes < state.total) R.string.continue_action else R.string.update_action
                5 -> R.string.retry
                6 -> R.string.update_install_retry
                else -> R.string.update_action
            }
        )
        cancel.visibility = if (canCancel || state.total > 0L) View.VISIBLE else View.GONE
        // The screen is held on only while downloading and in the foreground.
        keepScreenOn = busy && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        launchPendingInstallWhenStarted(state)
    }

    private fun startOrAdmitInstall() {
        // Order matters: a download already admitted as ready is installed first. Then a paused
        // download is resumed, and only then is a new update started.
        if (updateViewModel.admitReadyForInstall()) {
            launchPendingInstallWhenStarted(updateViewModel.stateFlow.value)
            return
        }
        if (updateViewModel.resumeDownload()) return
        updateViewModel.startUpdate()
    }


    private fun launchPendingInstallWhenStarted(state: DownloadState) {
        // Requires a positive ready token and a resumed activity, because the settings and
        // installer screens can only be launched from the foreground.
        if (state.readyToken <= 0L || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val viewModel = updateViewModel
        val token = state.readyToken
        // Claim the ready download once; only the claimed token is installed.
        val apkFile = run {
            // The token is checked against the live state, and under the gate lock it must still
            // be pending and admitted for the current generation. Clearing pendingToken makes any
            // later call with the same token return null.
            if (viewModel.stateFlow.value.phase != UpdatePhase.READY || viewModel.stateFlow.value.readyToken != token) return@run null
            val gate = viewModel.installGate
            synchronized(gate) {
                if (token == 0L || token != gate.pendingToken || gate.admittedGeneration != gate.currentGeneration) return@run null
                gate.pendingToken = 0L
            }
            val session = viewModel.pendingSession ?: return@run null
            viewModel.installer?.getApkFile(session.operation)
        } ?: return
        // Before API 24, the APK is written into a PackageInstaller session on a coroutine, unless
        // a copy or session is already running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (legacySessionId < 0 && installJob?.isActive != true) {
                primary.isEnabled = false
                installJob = lifecycleScope.launch { launchLegacyInstall(apkFile) }
            }
            return
        }
        // On API 26+ without install permission, the operation is remembered and the settings
        // screen is opened. The claimed token is not installed here: handlePermissionResult
        // decides what follows when the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
            pendingPermissionOperation = updateViewModel.pendingSession?.operation.orEmpty()
            awaitingPermissionResult = false
            try {
                installPermissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName)))
            } catch (_: Exception) {
                pendingPermissionOperation = null
                updateViewModel.cancelWork()
            }
            return
        }
        val installIntent = try {
            // FileProvider turns the private file into a content URI. The read grant flag,
            // together with ClipData carrying the same URI, lets the installer open the file.
            val apkUri = FileProvider.getUriForFile(this, "$packageName.provider", apkFile)
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true).apply {
                    clipData = ClipData.newRawUri("Streamly update", apkUri)
                }
        } catch (_: Exception) {
            // If the URI cannot be built or the installer cannot be launched, the update work is
            // cancelled instead of leaving the state ready.
            updateViewModel.cancelWork()
            return
        }
        try {
            installLauncher.launch(installIntent)
        } catch (_: Exception) {
            updateViewModel.cancelWork()
        }
    }

    fun launchPendingInstallIntent() {
        // The intent is cleared before launching, so it runs once. A launch failure also abandons
        // any legacy session.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val intent = pendingInstallIntent ?: return
        pendingInstallIntent = null
        try {
            installLauncher.launch(intent)
        } catch (_: Exception) {
            abandonLegacySession()
            updateViewModel.cancelWork()
        }
    }

    /**
     * Always true below API 26, where no per-app permission exists. A thrown check counts as not
     * allowed.
     */
    fun canInstallPackages(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            runCatching { packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    fun handlePermissionResult() {
        // Runs only after the settings result callback has set the flag, and only when resumed.
        // The result can arrive before RESUME, in which case onResume finishes the work.
        if (!awaitingPermissionResult || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        awaitingPermissionResult = false
        val operation = pendingPermissionOperation
        pendingPermissionOperation = null
        // Verification restarts only when the same non-empty operation is still pending and
        // permission is now granted. Otherwise the reason is set to install_permission_required,
        // which renderState shows as the permission-denied message.
        val sameOperation = !operation.isNullOrEmpty() && operation == (updateViewModel.pendingSession?.operation
            ?: "")
        if (sameOperation && canInstallPackages()) updateViewModel.startVerification() else {
            val viewModel = updateViewModel
            viewModel.mutableState.value = viewModel.stateFlow.value.copy(reason = "install_permission_required")
        }
    }

    /**
     * Pre-N install: creates a full-install session and records its id. It copies the APK in
     * 8192-byte chunks and checks for cancellation after each chunk. It then fsyncs and commits
     * with a broadcast carrying the session id.
     */
    private suspend fun launchLegacyInstall(apkFile: File) {
        try {
            val installer = packageManager.packageInstaller
            val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
            })
            legacySessionId = sessionId
            val session = try {
                installer.openSession(sessionId).use { session ->
                    withContext(Dispatchers.IO) { apkFile.inputStream().use { input ->
                        session.openWrite("update.apk", 0, apkFile.length()).use { output ->
                            val buffer = ByteArray(8192); var count: Int
                            while (input.read(buffer).also { count = it } != -1) {
                                output.write(buffer, 0, count)
                                // Any throwable in the copy, including this cancellation, is
                                // caught below and handled as a failed session: abandoned, failed
                                // and reset.
                                if (!currentCoroutineContext().isActive) throw kotlinx.coroutines.CancellationException("Installation cancelled")
                            }
                            session.fsync(output)
                        }
                    } }
                    session.commit(PendingIntent.getBroadcast(this, sessionId,
                        Intent(packageName + ".UPDATE_INSTALL_RESULT").setClass(this, UpdateInstallResultReceiver::class.java).putExtra("legacy_update_session", sessionId),
                        PendingIntent.FLAG_UPDATE_CURRENT or Build.VERSION.SDK_INT.let { if (it >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0 }
                    ).intentSender)
                    true
                }
            } catch (_: Throwable) { false }
            if (!session) { installer.abandonSession(sessionId); updateViewModel.fail("installer_session_failed"); legacySessionId = -1 }
        } catch (_: Throwable) {
            updateViewModel.fail("installer_session_failed"); legacySessionId = -1
        }
    }

    val installPermissionLauncher = registerForActivityResult(StartActivityForResult()) {
        // The user's return from the settings screen is only flagged here. handlePermissionResult
        // then acts if resumed, or onResume acts later.
        awaitingPermissionResult = true
        handlePermissionResult()
    }

    @Suppress("DEPRECATION")
    val installLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_CANCELED) {
            updateViewModel.cancelWork()
            return@registerForActivityResult
        }
        if (result.resultCode != RESULT_OK) {
            updateViewModel.fail("installer_session_failed")
            return@registerForActivityResult
        }
        // Without a status extra, a legacy session's outcome still arrives through onNewIntent.
        if (result.data?.hasExtra(PackageInstaller.EXTRA_STATUS) != true && legacySessionId >= 0) return@registerForActivityResult
        val status = result.data?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            ?: PackageInstaller.STATUS_SUCCESS
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) legacySessionId = -1
                updateViewModel.clearError()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // A confirmation intent is relaunched through this same launcher, so its result
                // comes back here too. A missing or unlaunchable one fails with installer_timeout.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    result.data?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirmation != null) {
                    try { installLauncher.launch(confirmation) } catch (_: Exception) { updateViewModel.fail("installer_timeout") }
                } else {
                    updateViewModel.fail("installer_timeout")
                }
            }
            else -> {
                updateViewModel.fail("installer_session_failed")
            }
        }
    }

    private fun hideWithoutCanceling() {
        // A ready download is held before pausing, so closing the screen does not drop it, and
        // nothing is cancelled.
        if (updateViewModel.stateFlow.value.phase == UpdatePhase.READY) updateViewModel.holdReady()
        updateViewModel.pauseDownload()
        finish()
    }

    /**
     * Cancels the copy job, drops a waiting confirmation and abandons any open legacy session,
     * leaving legacySessionId at -1.
     */
    fun abandonLegacySession() {
        installJob?.cancel()
        pendingInstallIntent = null
        if (legacySessionId >= 0) runCatching { packageManager.packageInstaller.abandonSession(legacySessionId) }
        legacySessionId = -1
    }

    override fun onDestroy() {
        // The keep-screen-on flag is cleared explicitly, just as in onStop.
        keepScreenOn = false
        super.onDestroy()
    }

    companion object {
        const val NONE = 0
    }
}
