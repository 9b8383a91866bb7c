/*
 * Runs one fetchMyReactions call for MyRatingsActivity and shows the result only while the session
 * is unchanged. Unlike the My List refresh, nothing is stored, and a null result shows a snackbar.
 */
package app.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.library.MyRatingsActivity

/**
 * تحميل تقييمات المستعمل ثم التحقق من [requestUserId] بعد الـ await:
 * إذا لم يعد يطابق [SessionStore.sessionGeneration]، تُتجاهل النتيجة تماماً.
 */
class MyRatingsRefreshCoroutine(
    private val requestUserId: Long,
    private val activity: MyRatingsActivity
) {
    suspend fun run() {
        try {
            val items = RemoteRepository.fetchMyReactions()
            if (requestUserId != SessionStore.sessionGeneration) return
            if (items != null) {
                activity.showItems(items)
            } else {
                val error = PointsViewModel(activity, 2)
                showDefaultSnackbar(activity.binding.root, error)
            }
        } finally {
            // Runs after success, a stale return, a null result or a thrown exception, so
            // isLoading is always cleared. The spinner is stopped whenever its layout is found.
            stopRefreshing()
        }
    }

    private fun stopRefreshing() {
        activity.isLoading = false
        var refreshLayout: ViewGroup?
        val contentHolder = activity.findViewById<View?>(android.R.id.content) as ViewGroup?
        if (contentHolder != null) {
            refreshLayout = contentHolder
            // Looked up by id within the content view rather than through binding. A missing
            // layout leaves the spinner untouched.
            refreshLayout = refreshLayout.findViewById<View?>(R.id.refresh_layout) as SwipeRefreshLayout?
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false)
            }
        }
    }
}
