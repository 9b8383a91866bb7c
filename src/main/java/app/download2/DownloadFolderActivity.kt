/*
 * Fragment that runs the folder pick: onCreate launches the tree picker on a fresh creation,
 * treeLauncher sends OK results to persistFolderPermission and everything else to null, and
 * finishWithResult resumes each continuation in pendingResults and removes the fragment. onResume
 * and onDestroy also call finishWithResult(null), and folderPicked turns every call after the
 * first into a no-op, so each waiting coroutine is resumed once.
 */
package app.download2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.ads.ActionRunnable
import app.ads.AdManager
import app.download.ChannelCopier
import app.library.SessionStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

/**
 * Headless fragment that asks the user for a download folder through the
 * document-tree picker and hands the chosen tree URI (or null) to the
 * waiting coroutines.
 */
class DownloadFolderActivity : Fragment() {

    /**
     * Set by the first finishWithResult; blocks every later delivery.
     */
    var folderPicked = false
    private var cancelCallback: ActionRunnable? = null
    /**
     * Callers add continuations here; each is resumed with the folder string or null.
     */
    val pendingResults = mutableSetOf<CancellableContinuation<String?>>()
    // Registered when the fragment is created, as activity-result launchers must be.
    private val treeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val treeUri = result.data?.data
        // A cancelled picker or a result without a data URI reports null.
        if (result.resultCode == Activity.RESULT_OK && treeUri != null) {
            lifecycleScope.launch { persistFolderPermission(this@DownloadFolderActivity, treeUri, result) }
        } else {
            finishWithResult(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.requestCounter.incrementAndGet()
        cancelCallback = AtomicBoolean().let { flag ->
            ActionRunnable(flag, 1)
        }
        // After recreation the picker is not launched again; only a fresh creation starts it.
        if (savedInstanceState == null) {
            runCatching {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                    putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
                    )
                    // EXTRA_INITIAL_URI exists from API 26; the saved tree is offered as start
                    // location only if it parses and passes validateTree.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        SessionStore.sp.getString("download_destination_tree_v1", null)
                            ?.let { saved ->
                                runCatching { Uri.parse(saved).also { ChannelCopier.validateTree(it) } }.getOrNull()
                            }
                            ?.let { saved -> putExtra(DocumentsContract.EXTRA_INITIAL_URI, saved) }
                    }
                }
                // If building or launching the intent throws, waiting coroutines get null.
                treeLauncher.launch(intent)
            }.onFailure {
                finishWithResult(null)
            }
        }
    }

    override fun onDestroy() {
        // Resumes any still-waiting coroutines with null; no-op if a result was already delivered.
        finishWithResult(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Nothing is waiting for a folder, so finish right away.
        if (pendingResults.isEmpty()) finishWithResult(null)
    }

    fun finishWithResult(folder: String?) {
        // Idempotent: only the first call delivers a result.
        if (folderPicked) return
        folderPicked = true
        // Invoked once and cleared.
        cancelCallback?.invoke()
        cancelCallback = null
        // Resume every coroutine still waiting for the folder.
        pendingResults.toList().also { pendingResults.clear() }.forEach { continuation ->
            if (continuation.isActive) continuation.resume(folder)
        }
        // Removal is skipped when not attached; commitAllowingStateLoss lets it run after state is
        // saved, and any error is swallowed.
        if (isAdded) {
            runCatching {
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
    }
}
