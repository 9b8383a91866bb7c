/*
 * Fills the subscription badge dialog after a network fetch, but only while the dialog is showing
 * and the signed-in account still matches the one it was opened for. A failed fetch becomes null
 * instead of aborting, so the fallback badge passed in is shown, while cancellation still
 * propagates.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import app.library.SessionStore
import app.ui2.UiUtils.isLoggedInAs
import com.garvenix.orgs.data.model.NameBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Loads the subscription and fills the badge details when the dialog is still showing for the same
 * signed-in user; otherwise the dialog is dismissed unless it already was.
 */
internal suspend fun com.google.android.material.bottomsheet.BottomSheetDialog.updateCoroutine(
    dismissed: BooleanRef,
    userId: String,
    fallbackBadge: NameBadge?,
    loginMode: String,
    loginServer: Long,
    loginHost: String,
    content: LinearLayout,
    host: androidx.appcompat.app.AppCompatActivity,
    secondaryContainer: LinearLayout,
    hasSecondary: Boolean,
    secondaryAttachState: ObjectRef<View.OnAttachStateChangeListener?>
) {
    val subscription = try {
        withContext(Dispatchers.IO) { subscriptionFetchCoroutine() }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
    if (!dismissed.element && isShowing) {
        // Both the login parameters and the stored user_id must still match; any mismatch falls
        // through to dismiss.
        if (isLoggedInAs(loginServer, loginMode, loginHost)) {
            // An absent or null user_id counts as empty, so hasStoredId is false.
            val hasStoredId = SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()
            val storedId = SessionStore.sp.getString("user_id", "").orEmpty()
            if (isSameUserId(userId, storedId, hasStoredId)) {
                // Membership fields are kept only for an active plan: a plan name "  Gold " on an
                // active plan becomes "Gold", an inactive plan gives null, and a days_left of -1
                // gives null.
                val details = if (subscription?.ok == true) {
                    val data = subscription.subscription
                    BadgeDetails(
                        badgeVisible = subscription.name_badge?.visible(),
                        membershipActive = data.active,
                        membershipKnown = true,
                        membershipPlan = data.plan_name.trim().take(120).takeUnless { !data.active || it.isBlank() },
                        membershipExpires = data.expires_at.trim().take(80).takeUnless { !data.active || it.isBlank() },
                        daysLeft = data.days_left.takeIf { data.active && it >= 0 },
                        badgeLabel = getBadgeLabel(subscription.name_badge),
                        level = subscription.name_badge?.takeIf { it.visible() }?.level
                    )
                } else {
                    // Without a successful response, membership is marked unknown and only the
                    // badge passed in by the caller is used.
                    BadgeDetails(
                        badgeVisible = fallbackBadge?.visible(),
                        membershipActive = null,
                        membershipKnown = false,
                        membershipPlan = null,
                        membershipExpires = null,
                        daysLeft = null,
                        badgeLabel = getBadgeLabel(fallbackBadge),
                        level = fallbackBadge?.takeIf { it.visible() }?.level
                    )
                }
                fillBadgeDetails(
                    content,
                    host,
                    secondaryContainer,
                    hasSecondary,
                    secondaryAttachState,
                    details,
                    false
                )
                return
            }
        }
    }
    // Reached on every path that does not fill the details, including when the dialog is no longer
    // showing.
    if (!dismissed.element) dismiss()
}
