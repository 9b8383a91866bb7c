/*
 * Clears the holder's snackbar reference when that bar reports an event, and schedules an update
 * when event 1 arrives while loading and offline.
 */
package app.ui2

import android.content.Context
import com.google.android.material.snackbar.Snackbar

class SnackbarCallback(
    val holder: SupportImageHolder
) : Snackbar.Callback() {

    override fun onDismissed(bar: Snackbar?, event: Int) {
        val snackbar = bar

        if (holder.imageBytes === snackbar) {
            holder.imageBytes = null
        }

        if (holder.loading && event == 1) {
            val context = holder.context as Context
            if (!isNetworkAvailable(context)) {
                holder.scheduleUpdate()
            }
        }
    }
}
