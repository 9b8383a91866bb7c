/*
 * Work on a Context that must run off the main thread, started on a new Thread. Kind 3 (the
 * clear-cache menu item) clears Glide's disk cache, which Glide allows only on a background
 * thread.
 */
package app.work

import android.content.Context
import com.bumptech.glide.Glide

class ContextRunnable(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> Glide.get(context).clearDiskCache()
        }
    }
}
