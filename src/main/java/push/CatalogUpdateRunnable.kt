/*
 * Posted by PushService on the main thread when a catalog-update message arrives: the pushed
 * revision is already stored as the pending one, so kind 0 starts a revision check at once
 * (CatalogUpdates runs only on the main thread), and its listeners receive the new revision.
 */
package push

import android.content.Context
import app.notifications.CatalogUpdates

class CatalogUpdateRunnable(
    private val context: Context,
    private val kind: Int,
    private val revision: String,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (revision.isNotEmpty()) CatalogUpdates.refresh()
        }
    }
}
