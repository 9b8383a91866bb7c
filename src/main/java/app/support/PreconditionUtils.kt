/*
 * Opens the support form from another screen. supportIntent keeps the screen it was opened from
 * as the support anchor, under a fresh key that the intent carries as "support_origin"; the form
 * (SupportScreenTask 0) takes its picture's capture target from the anchor only while the key
 * matches, so an older anchor is never used for a newer form.
 */
package app.support

import android.app.Activity
import android.content.Intent
import android.view.View
import com.garvenix.orgs.ui.account.SupportActivity
import java.lang.ref.WeakReference
import java.util.UUID

object PreconditionUtils {

    /** The screen a support form was opened from, and the view its picture is captured from. */
    class SupportAnchor(
        val key: String,
        val activityRef: WeakReference<Activity>,
        val viewRef: WeakReference<View>,
    )

    @Volatile
    var supportAnchor: SupportAnchor? = null

    fun supportIntent(activity: Activity): Intent {
        val key = UUID.randomUUID().toString()
        supportAnchor = SupportAnchor(key, WeakReference(activity), WeakReference(activity.window.decorView))
        return Intent(activity, SupportActivity::class.java).putExtra("support_origin", key)
    }
}
