/*
 * Builds click listeners for the player's chips and for the preferred-language choice. Chip clicks
 * are passed to PlayerActivity.selectChip. The language listener opens a single-choice dialog and
 * hands the pick to LanguageSelectListener.
 */
package app.detail

import android.view.View
import app.base.ActivityBase
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui2.ActionSheetDialog
import app.settings.LanguageSelectListener
import app.ui2.ChipAdapter
import app.chips.MarginBinding
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref.IntRef

fun chipSelectClickListener(
    index: Int,
    adapter: ChipAdapter,
    holder: MarginBinding,
    player: PlayerActivity,
    selectedIndex: IntRef
) = View.OnClickListener {
    // A click on the chip that is already selected does nothing.
    if (index != selectedIndex.element) {
        PlayerActivity.selectChip(index, adapter, holder, player, selectedIndex)
    }
}

fun languageChoiceClickListener(
    activity: ActivityBase,
    labels: Array<String>,
    currentIndex: Int,
    langCodes: Array<String>,
    dialog: ActionSheetDialog
) = View.OnClickListener {
    // The current language starts out checked. Cancel closes the dialog without any callback.
    val mDialog = MaterialAlertDialogBuilder(activity)
    mDialog.setTitle(R.string.site_preferred_lang_dialog_title)
    mDialog.setSingleChoiceItems(
        labels,
        currentIndex,
        LanguageSelectListener(currentIndex, langCodes, dialog, activity)
    )
    mDialog.setNegativeButton(R.string.btn_cancel, null).show()
}
