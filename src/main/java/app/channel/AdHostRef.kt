/*
 * Weak reference to the screen an ad session currently serves; AdController points it at its host.
 */
package app.channel

import app.jobs.BaseActivity
import java.lang.ref.WeakReference

class AdHostRef {
    var host: WeakReference<BaseActivity>? = null
}
