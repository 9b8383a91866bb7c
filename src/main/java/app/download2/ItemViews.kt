/*
 * Holds the views of one download row (poster, texts, progress bar, selection check, and the
 * action, location and delete buttons) so binding code can reach each one directly.
 */
package app.download2

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton

data class ItemViews(
    val root: View,
    val poster: ImageView,
    val title: TextView,
    val meta: TextView,
    val quality: TextView,
    val status: TextView,
    val progress: ProgressBar,
    val check: ImageView,
    val buttons: View,
    val action: MaterialButton,
    val location: MaterialButton,
    val delete: MaterialButton
)
