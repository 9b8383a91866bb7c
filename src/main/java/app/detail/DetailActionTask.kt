/*
 * Avatar load result for a profile header: when the image fails, the avatar is hidden and the
 * initials of the name take its place on a coloured disc; the result then goes on to onDone.
 */
package app.detail

import android.widget.ImageView
import android.widget.TextView
import app.artwork.ViewUtils

class DetailActionTask(
    val avatar: ImageView,
    val initials: TextView,
    val name: String?,
    val onDone: (Any?) -> Any?,
) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        if (!loaded) {
            avatar.setImageDrawable(null)
            ViewUtils.setVisible(avatar, false)
            ViewUtils.bindAvatarPlaceholder(initials, name)
            ViewUtils.setVisible(initials, true)
        }
        onDone.invoke(loaded)
    }
}
