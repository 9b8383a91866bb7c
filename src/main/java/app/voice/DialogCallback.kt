/*
 * Builds callbacks that link dialogs to campaign work. campaignActionCallback runs
 * performCampaignAction for a chosen index on the activity's lifecycle scope, so the work ends
 * with the activity. dialogSelectionCallback maps a dialog position to an item index and delivers
 * only the first valid choice, using the shared handled flag.
 */
package app.voice

import android.app.Activity
import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import app.companion.CompanionCampaign
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

internal typealias DialogCallback = (Int?) -> Unit

internal fun campaignActionCallback(
    manager: PromoManager,
    revisionId: String,
    result: ObjectRef<ArtDialog>,
    action: String,
    campaign: CompanionCampaign,
    payload: JSONObject
): (Int) -> Unit = { index ->
    manager.activity.lifecycleScope.launch {
        performCampaignAction(revisionId, manager, result, action, campaign, payload, index)
    }
}

internal fun dialogSelectionCallback(
    positions: ObjectRef<List<Int>>,
    handled: BooleanRef,
    activity: Activity,
    dialog: Dialog,
    onSelected: (Int, Any?) -> Unit,
    items: ArrayList<*>
): DialogCallback = { which ->
    // 将对话框中的选择位置映射为条目下标，只处理第一次有效选择
    val index = which?.let { positions.element.getOrNull(it) }
    if (index != null) {
        if (!handled.element) {
            // If the activity is gone, handled stays false and nothing is dismissed or delivered.
            if (!activity.isDestroyed && !activity.isFinishing) {
                handled.element = true
                dialog.dismiss()
                onSelected(index, items[index])
            }
        }
    }
}
