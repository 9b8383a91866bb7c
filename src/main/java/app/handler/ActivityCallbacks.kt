/*
 * Routes many unrelated callback interfaces through one object: the integer kind picks which
 * branch of each overridden method runs, and target holds the object that branch works on, cast to
 * the type that branch expects. Each method
 * assumes its caller built the instance with a matching kind and target, since a mismatched pair
 * fails with ClassCastException at the cast. The only state is the two read-only properties, so
 * calls do not depend on one another.
 */
package app.handler

import app.account.AvatarUploadTask
import app.artwork.ViewUtils
import app.channelfilter.ChannelDirectoryFragment
import app.channelfilter.FilterDialogs
import app.databinding.ActorProfileBinding
import app.download2.DownloadFolderActivity
import app.download2.DownloadsFragment
import app.download2.PermissionFragment
import app.download2.persistFolderPermission
import app.download2.ResolveAndShowUri
import app.panel.PanelRepository
import app.ui2.ExportTask
import app.ui2.ExportViewModel
import app.ui2.Stopped
import com.garvenix.orgs.ui.account.ProfileActivity
import com.garvenix.orgs.ui.actor.ActorActivity
import com.garvenix.orgs.ui.common.PosterViewerActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import ui.filter.FilterFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import java.io.IOException

/**
 * kind selects the branch in every method below and target is the single object that branch acts
 * on; both are fixed at construction.
 */
class ActivityCallbacks(val kind: Int, val target: Any?) : SwipeRefreshLayout.OnRefreshListener,
    ActivityResultCallback<Any?>, OnApplyWindowInsetsListener, NestedScrollView.OnScrollChangeListener {

    /**
     * Kind 19 reloads a FilterFragment's content and then its posters; every other kind invalidates
     * both PanelRepository caches before asking the ChannelDirectoryFragment to reload its
     * channels.
     */
    override fun onRefresh() {
        when (kind) {
            19 -> {
                val t = this.target as FilterFragment
                t.loadList(true)
                t.loadPosters(true, true)
            }
            else -> {
                val longCache = PanelRepository.longCache
                longCache.invalidate()
                val shortCache = PanelRepository.shortCache
                shortCache.invalidate()
                val channelDirectoryFragment = this.target as ChannelDirectoryFragment
                channelDirectoryFragment.reloadChannels(true)
            }
        }
    }

    // Loads the next page once the scroll position comes within 600dp of the content's end.
    override fun onScrollChange(view: NestedScrollView, scrollX: Int, i: Int, oldScrollX: Int, oldScrollY: Int) {
        val activity = this.target as ActorActivity
        val binding: ActorProfileBinding = activity.binding
        // getChildAt(0) returns null while the scroll view has no content, and in that case
        // nothing is loaded.
        val child: View? = binding.scrollView.getChildAt(0)
        if (child != null) {
            val scrollView = activity.binding.scrollView
            // With density 2.0 the margin is 1200px: for an 800px-tall view over a 5000px child,
            // scrolling to i=3000 gives 3800 >= 3800, so the next page loads.
            if (scrollView.height + i >= child.height - (600 * activity.resources.displayMetrics.density).toInt()) {
                activity.loadNextPage()
            }
        }
    }

    /**
     * Kind 21 applies fixed 16/9/16/12 dp padding and adds the system bars' bottom inset to the
     * bottom; every other kind keeps the left and right insets of the system bars and display
     * cutout, sets no top padding and adds 28 dp to their bottom. Both return x0 unchanged.
     */
    override fun onApplyWindowInsets(view: View, x0: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            21 -> {
                val activity = this.target as ActivityBase
                val paddingLeft = FilterDialogs.dp(activity, 16)
                val paddingTop = FilterDialogs.dp(activity, 9)
                val paddingRight = FilterDialogs.dp(activity, 16)
                val paddingBottom = FilterDialogs.dp(activity, 12)
                val f = x0.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + f.bottom)
            }
            else -> {
                val c = x0.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
                val left = c.left
                val detailActivity = this.target as DetailActivity
                val extraBottom = detailActivity.dpToPx(28)
                view.setPadding(left, 0, c.right, extraBottom + c.bottom)
            }
        }
        return x0
    }

    /**
     * Each kind handles one kind of result: a picked Uri (5), an ActivityResult (23, 27 and the
     * default) or a permission Boolean (24, 28).
     */
    override fun onActivityResult(arg: Any?) {
        val o2 = this.target
        when (kind) {
            5 -> {
                val uri = arg as Uri?
                if (uri != null) {
                    val activity = o2 as ProfileActivity
                    // Setting hasPendingChanges before the launch means a URI arriving while it is
                    // still true starts no second AvatarUploadTask.
                    if (!activity.hasPendingChanges) {
                        activity.hasPendingChanges = true
                        activity.lifecycleScope.launch(block = AvatarUploadTask(activity, uri))
                    }
                }
            }
            23 -> {
                val result = arg as ActivityResult
                val intent = result.data
                val data = intent?.data
                val posterViewerActivity = o2 as PosterViewerActivity
                // Any result code other than -1, or a missing data URI, discards the pending export and
                // calls setLoading(false) without showing a toast.
                if (result.resultCode == -1 && data != null) {
                    val tempFile = posterViewerActivity.pendingExportFile
                    if (tempFile != null && tempFile.isFile) {
                        val exportViewModel: ExportViewModel = posterViewerActivity.exportModel
                        val state = exportViewModel.mutableExportState
                        // If the state already reports Stopped, the file is discarded and a toast
                        // shown; otherwise the state is set to Stopped before the ExportTask is
                        // launched.
                        if (state.value is Stopped) {
                            posterViewerActivity.discardPendingExport()
                            posterViewerActivity.setLoading(false)
                            val string = posterViewerActivity.getString(2131886773)
                            ViewUtils.showToast(posterViewerActivity, string)
                        } else {
                            state.value = Stopped.INSTANCE
                            exportViewModel.viewModelScope.launch {
                                ExportTask(exportViewModel, data, tempFile).run()
                            }
                            // pendingExportFile is cleared rather than discarded here because
                            // tempFile has already been handed to ExportTask.
                            posterViewerActivity.pendingExportFile = null
                            posterViewerActivity.setLoading(false)
                        }
                    } else {
                        // A missing pendingExportFile, or one that is not a regular file, gets the
                        // same handling as the Stopped case: discard, setLoading(false) and the
                        // same toast.
                        posterViewerActivity.discardPendingExport()
                        posterViewerActivity.setLoading(false)
                        val string = posterViewerActivity.getString(2131886773)
                        ViewUtils.showToast(posterViewerActivity, string)
                    }
                } else {
                    posterViewerActivity.discardPendingExport()
                    posterViewerActivity.setLoading(false)
                }
            }
            24 -> {
                val b = arg as Boolean?
                val sahrawyActivity = o2 as SahrawyActivity
                // The flag is cleared and the result, which may be null, is stored before
                // dispatchPendingVoice runs, so that call sees the final permission state.
                sahrawyActivity.awaitingPermissionResult = false
                sahrawyActivity.permissionGranted = b
                sahrawyActivity.dispatchPendingVoice()
            }
            27 -> {
                val result = arg as ActivityResult
                val intent = result.data
                val data = intent?.data
                val i = result.resultCode
                val downloadFolderActivity = o2 as DownloadFolderActivity
                // persistFolderPermission is launched only when the result code is -1 and a data URI is
                // present; every other outcome finishes with a null result.
                if (i == -1 && data != null) {
                    downloadFolderActivity.lifecycleScope.launch { persistFolderPermission(
                        downloadFolderActivity, data, result
                    ) }
                } else {
                    downloadFolderActivity.finishWithResult(null)
                }
            }
            28 -> {
                // This casts to a non-null Boolean, so a null arg throws here, unlike kind 24.
                val granted = arg as Boolean
                (o2 as PermissionFragment).completePending(granted)
            }
            else -> {
                val result = arg as ActivityResult
                val downloadsFragment = o2 as DownloadsFragment
                // onCleanup runs and is cleared before the result is examined, so it fires once
                // per result whatever the outcome.
                val onCleanup = downloadsFragment.adCleanup
                onCleanup?.invoke()
                downloadsFragment.adCleanup = null
                val intent = result.data
                val data = intent?.data
                // Requires result code -1, a data URI and a non-null binding; if the context is null or has
                // no application context, nothing is launched.
                if (result.resultCode == -1 && data != null && downloadsFragment.binding != null) {
                    val fragmentContext = downloadsFragment.context
                    val context = fragmentContext?.applicationContext
                    if (context != null) {
                        val lifecycleOwner = downloadsFragment.viewLifecycleOwner
                        lifecycleOwner.lifecycleScope.launch(block = ResolveAndShowUri(
                            downloadsFragment, context, data
                        ))
                    }
                }
            }
        }
    }
}
