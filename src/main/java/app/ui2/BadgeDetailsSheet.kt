/*
 * The badge details sheet's rows. fillBadgeDetails rewrites the content column from a
 * BadgeDetails: the badge label, then the membership state with its plan, expiry and days left.
 * The secondary column repeats the badge label in the badge's level colour while a badge shows.
 */
package app.ui2

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.NameBadge
import kotlin.jvm.internal.Ref.ObjectRef

/** The trimmed label of a visible badge; null for a hidden badge or a blank label. */
internal fun getBadgeLabel(badge: NameBadge?): String? =
    badge?.takeIf { it.visible() }?.label?.trim()?.take(60)?.takeUnless { it.isEmpty() }

/** True only when an id is stored and it is the one the sheet was opened for. */
internal fun isSameUserId(userId: String, storedId: String, hasStoredId: Boolean): Boolean =
    hasStoredId && userId == storedId

internal fun fillBadgeDetails(
    content: LinearLayout,
    host: AppCompatActivity,
    secondaryContainer: LinearLayout,
    hasSecondary: Boolean,
    secondaryAttachState: ObjectRef<View.OnAttachStateChangeListener?>,
    details: BadgeDetails,
    animate: Boolean
) {
    content.removeAllViews()
    fun row(text: String) {
        content.addView(TextView(host).apply {
            this.text = text
            textSize = 15f
            setPadding(0, 8, 0, 8)
        })
    }
    details.badgeLabel?.let { row(host.getString(R.string.badge_2, it)) }
    if (details.membershipKnown) {
        if (details.membershipActive == true) {
            row(host.getString(R.string.profile_subscribed))
            details.membershipPlan?.let { row(host.getString(R.string.current_plan_menu_format, it)) }
            details.membershipExpires?.let { row(it) }
            details.daysLeft?.let { row(host.getString(R.string.plan_days_format, it.toString())) }
        } else {
            row(host.getString(R.string.no_active_subscription))
        }
    }
    // A listener left by an earlier fill is dropped before the column is rebuilt.
    secondaryAttachState.element?.let { secondaryContainer.removeOnAttachStateChangeListener(it) }
    secondaryAttachState.element = null
    secondaryContainer.removeAllViews()
    val label = details.badgeLabel
    if (hasSecondary && details.badgeVisible == true && label != null) {
        val badge = NameBadge(level = details.level ?: 0, label = label, style = "panel_v1")
        secondaryContainer.addView(TextView(host).apply {
            text = label
            textSize = 13f
            setTextColor(Color.parseColor(badge.selectedColor()))
            if (animate) alpha = 0f
        })
        if (animate) secondaryContainer.getChildAt(0).animate().alpha(1f).setDuration(200L).start()
        secondaryContainer.visibility = View.VISIBLE
    } else {
        secondaryContainer.visibility = View.GONE
    }
}
