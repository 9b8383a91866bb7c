/*
 * The view of a platform ContentInfo that TypedHolder's kind 0 gives: the wrapped object and its
 * clip, flags and source.
 */
package app.player.support

import android.content.ClipData
import android.view.ContentInfo

interface ContentInfoAccess {
    fun getWrapped(): ContentInfo
    fun getClip(): ClipData
    fun getSource(): Int
    fun getFlags(): Int
}
