/*
 * Runs one My List fetch for MyListActivity and applies the result only while the session is
 * unchanged. A result is saved to LibraryStorage and shown, and a null result shows a snackbar
 * instead. Whatever happens, the finally block clears the activity's loading flag and stops the
 * swipe refresh spinner.
 */
package app.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.library.LibraryStorage
import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.library.MyListActivity

/**
 * تحميل قائمتي ثم التحقق من [requestUserId] بعد الـ await: إذا لم يعد يطابق
 * [SessionStore.sessionGeneration]، تُتجاهل النتيجة تماماً بدل حفظها.
 */
class MyListRefreshCoroutine(
    private val requestUserId: Long,
    private val activity: MyListActivity
) {
    suspend fun run() {
        try {
            val items = RemoteRepository.fetchMyList()
            // Returning here still runs the finally block, so a stale result is neither saved nor
            // shown but still ends the refresh.
            if (requestUserId != SessionStore.sessionGeneration) return
            if (items != null) {
                LibraryStorage.saveSavedItems(items)
                activity.showItems(items)
            } else {
                val error = AliasStore(activity, 2)
                showDefaultSnackbar(activity.binding.root, error)
            }
        } finally {
            stopRefreshing()
        }
    }

    private fun stopRefreshing() {
        activity.isLoading = false
        var refreshLayout: ViewGroup?
        val contentHolder = activity.findViewById<View?>(android.R.id.content) as ViewGroup?
        if (contentHolder != null) {
            refreshLayout = contentHolder
            // Found by id under android.R.id.content. If either view is missing, only isLoading is
            // reset.
            refreshLayout = refreshLayout.findViewById<View?>(R.id.refresh_layout) as SwipeRefreshLayout?
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false)
            }
        }
    }
}
