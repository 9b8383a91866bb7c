/*
 * A user mention in a comment's text: shown in the accent colour without underline, and a tap
 * opens that user's public profile.
 */
package app.comments2

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.garvenix.orgs.data.model.CommunityReference
import com.garvenix.orgs.ui.account.PublicProfileActivity

class CommunityNameSpan(
    private val context: Context,
    private val reference: CommunityReference,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        PublicProfileActivity.start(context, reference.username.ifBlank { reference.token.removePrefix("@") })
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(context, com.garvenix.orgs.R.color.accent)
        ds.isUnderlineText = false
    }
}
