/*
 * Loads a URI once its pending load is due: ConstraintTaskRunner kind 19 clears pending and then
 * calls load.
 */
package control

import android.net.Uri

interface Controller {
    var pending: Boolean

    fun load(uri: Uri)
}
