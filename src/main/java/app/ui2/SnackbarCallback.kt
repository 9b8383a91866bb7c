/*
 * Clears the holder's snackbar reference when that bar reports an event, and schedules an update
 * when event 1 arrives while loading and offline.
 */
package app.ui2

import android.content.Context

class SnackbarCallback(
    val holder: SupportImageHolder
) : s5.h_2<s5.i_2>() {

    override fun a(bar: s5.i_2?, event: Int) {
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
