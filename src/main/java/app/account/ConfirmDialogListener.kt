/*
 * Performs the action a confirmation dialog's button stands for, picked by actionId. The target is
 * cast to the activity or array that this action expects, so a mismatched target fails at the
 * cast. The actions sign out, clear stored progress, history or saved items, or close the player
 * or radio screen.
 */
package app.account

import android.content.DialogInterface
import app.auth.AuthSession
import app.library.HistorySync
import app.library.LibraryStorage
import app.library.SessionStore
import radio.RadioSession
import app.library.ui.IdListCoroutine
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.library.CarryActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.radio.RadioActivity
import kotlinx.coroutines.launch

class ConfirmDialogListener(
    private val actionId: Int,
    private val target: Any
) : DialogInterface.OnClickListener {

    override fun onClick(dlg: DialogInterface, which: Int) {
        when (actionId) {
            0 -> {
                val activity = target as AccountActivity
                AuthSession.signOut(activity)
                activity.refreshUi()
            }
            1 -> {
                // Removes the scoped progress entry outright, then redraws the list.
                val key = SessionStore.accountKey("lib_progress_v1")
                SessionStore.sp.edit().remove(key).apply()
                (target as CarryActivity).refreshList()
            }
            2 -> {
                val activity = target as HistoryActivity
                // Entries, the clear event, the current item and the stored history change
                // together under the lock; notification, sync scheduling and the redraw run after
                // it is released.
                HistorySync.clearLibrary()
                activity.refreshList()
            }
            3 -> {
                // Ids are collected before the key is removed so they can be passed to
                // IdListCoroutine for signed-in users.
                val removed = LibraryStorage.loadSavedItems().map { it.id }
                SessionStore.remove(
                    SessionStore.accountKey("lib_saved_v1")
                )
                val activity = target as MyListActivity
                activity.showItems(emptyList())
                if (SessionStore.isLoggedIn()) {
                    activity.scope.launch(block = IdListCoroutine(removed))
                }
            }
            4 -> {
                val activity = target as PlayerActivity
                activity.leaveIntoPaid = false
                activity.finish()
            }
            5 -> {
                val activity = target as RadioActivity
                RadioSession.release(activity)
                activity.finish()
            }
            else -> {
                // The target holds one value per dialog item and which is the chosen index: with
                // [x, y, z] and the second item tapped, target[1] is applied, keeping the current
                // enabled flag.
                target as IntArray
                val policy = HistorySync.getPolicy()
                HistorySync.setPolicy(target[which], policy.enabled)
                dlg.dismiss()
            }
        }
    }
}
