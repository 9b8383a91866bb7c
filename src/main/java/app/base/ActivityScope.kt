/*
 * The views of the comment options sheet, in the order CommentClickHandler finds them: the root,
 * the close icon, the submit button, the details input, the commenter's avatar initial, name and
 * comment text, and the container that takes one row per option.
 */
package app.base

import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView

class ActivityScope(
    val root: NestedScrollView,
    val closeButton: ImageView,
    val submitButton: TextView,
    val detailsInput: EditText,
    val avatar: TextView,
    val username: TextView,
    val content: TextView,
    val optionsContainer: LinearLayout,
)
