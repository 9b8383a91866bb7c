/*
 * Finishes one pending companion delivery, then carries out the tapped button. The owner is
 * checked against the store's user key both before and after the delivery work, and the dialog
 * held by reference is dismissed on every path.
 */
package app.voice

import app.companion.CompanionCampaign
import app.companion.OutboxStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeliverPendingCoroutine(
    val owner: String,
    val session: PromoManager,
    val dialogHolder: Ref.ObjectRef<ArtDialog>,
    val screen: String,
    val item: CompanionCampaign,
    val pendingJson: JSONObject,
    val index: Int
) {
    suspend operator fun invoke() {
        val store = session.store
        if (owner != OutboxStore.getUserKey()) {
            dialogHolder.element?.dismiss()
            return
        }

        // NonCancellable lets the delivery work run to the end even if the calling coroutine is
        // cancelled while it runs.
        withContext(NonCancellable + Dispatchers.IO) {
            sendDelivery(session, item, owner, pendingJson, index)
        }
        dialogHolder.element?.dismiss()

        // The owner may have changed while the work above ran
        if (owner == OutboxStore.getUserKey()) {
            val act = session.activity
            if (!act.isFinishing && !act.isDestroyed) {
                // A failure in handleButton is swallowed, so the deliveries below are still sent.
                runCatching {
                    act.handleButton(item.buttons[index])
                }
                session.lastSendTime = 0
                session.sendDeliveries(owner, screen)
            }
        }
    }
}

/** A campaign button's work, as campaignActionCallback launches it: one DeliverPendingCoroutine run. */
internal suspend fun performCampaignAction(
    owner: String,
    manager: PromoManager,
    dialogHolder: Ref.ObjectRef<ArtDialog>,
    diagKey: String,
    campaign: CompanionCampaign,
    pending: JSONObject,
    index: Int
) = DeliverPendingCoroutine(owner, manager, dialogHolder, diagKey, campaign, pending, index)()
