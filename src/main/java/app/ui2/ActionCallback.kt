/*
 * Implements a one-argument callback whose behaviour is chosen by kind: an autoplay toggle, list
 * picks, a status-view toggle, removal of a resolver cache entry, a decoder switch, an item pick,
 * and an image reset. Each branch casts value and the three stored fields to the types that branch
 * expects, so a caller must pair the kind with matching arguments. The two fixed constructors set
 * kind 5 and kind 1.
 */
package app.ui2

import android.widget.ImageView
import android.widget.TextView
import app.library.SessionStore
import app.ui.ActivityBase
import app.ui.sheet.ActionSheetDialog
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.DiscoveryResolver
import com.garvenix.orgs.data.remote.DiscoveryTask
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref

/** Callback shared by several sheets and screens; [kind] selects the behaviour. */
class ActionCallback : (Any?) -> Unit {
    @JvmField val kind: Int
    /**
     * dialog, owner and extra carry different objects per kind, as the casts in invoke show.
     */
    @JvmField val dialog: Any?
    @JvmField val owner: Any?
    @JvmField val extra: Any?

    constructor(dialog: ActionSheetDialog, activity: PlayerActivity, selection: Ref.IntRef) {
        this.kind = 5
        this.dialog = dialog
        this.owner = activity
        this.extra = selection
    }

    /**
     * The parameter order here is owner, extra, dialog, which differs from the order the fields
     * are declared in.
     */
    constructor(owner: Any?, extra: Any?, dialog: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.extra = extra
        this.dialog = dialog
    }

    constructor(selectionRef: Ref.ObjectRef<*>, dialog: ActionSheetDialog, onSelect: Function1<Int, *>) {
        this.kind = 1
        this.owner = selectionRef
        this.dialog = dialog
        this.extra = onSelect
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val enabled = value as Boolean
                // Only a change from the stored value triggers anything: the preference is
                // written, a message is shown, and when enabling with a callback the sheet is
                // dismissed before the callback runs.
                if (SessionStore.sp.getBoolean("autoplay_servers", false) != enabled) {
                    SessionStore.sp.edit().putBoolean("autoplay_servers", enabled).apply()
                    val message = if (enabled) R.string.autoplay_enabled else R.string.autoplay_disabled
                    val host = owner as ActivityBase
                    ViewUtils.showToast(host, host.getString(message))
                    if (enabled) {
                        val callback = extra as Function0<*>?
                        if (callback != null) {
                            (dialog as ActionSheetDialog).dismiss()
                            callback.invoke()
                        }
                    }
                }
            }
            1 -> {
                // The list is read from the ref at call time, so later updates to it are seen. An
                // index out of range gives null and the sheet stays open.
                val selected = ((owner as Ref.ObjectRef<*>).element as List<*>).getOrNull(value as Int) as Int?
                if (selected != null) {
                    (dialog as ActionSheetDialog).dismiss()
                    (extra as Function1<Int, *>).invoke(selected)
                }
            }
            2 -> {
                val visible = value as Boolean
                val url = extra as String
                val detail = owner as DetailActivity
                // The status view is toggled only if the activity still shows the same url and
                // key, so a late callback for an older item is ignored.
                if (detail.isCurrent(url) && detail.currentKey == dialog as String) {
                    ViewUtils.setVisible(detail.binding.heroPlaceholder, !visible)
                }
            }
            3 -> {
                val resolver = owner as DiscoveryResolver
                val url = extra as String
                val task = dialog as DiscoveryTask
                synchronized(resolver.lock) {
                    // The entry is removed under the resolver's lock and only if it is still this
                    // exact task by identity, so a newer task for the same url survives.
                    if (resolver.inFlight.get(url) === task) {
                        resolver.inFlight.remove(url)
                    }
                }
            }
            4 -> {
                val decoder = (extra as List<*>)[value as Int] as String
                val player = owner as PlayerActivity
                val same = player.decoder == decoder
                val policy = player.decoderPolicy
                val state = player.decoderFallback
                // The player restarts when the decoder changed, or when a fallback is active, or
                // when an override is set, and restarting clears both of the latter. The sheet is
                // dismissed in every case.
                if (!same || state.active || policy.override != null) {
                    state.active = false
                    state.reason = null
                    policy.override = null
                    player.decoder = decoder
                    SessionStore.sp.edit().putString("player_decoder", decoder).apply()
                    player.restartPlayer()
                }
                (dialog as ActionSheetDialog).dismiss()
                player.onSheetDismissed()
            }
            5 -> {
                // The sheet is dismissed before loadEpisode runs with the season stored in the ref
                // and the chosen position.
                val index = value as Int
                (dialog as ActionSheetDialog).dismiss()
                val selected = (extra as Ref.IntRef).element
                (owner as PlayerActivity).loadEpisode(selected, index, null)
            }
            else -> {
                // Only a false value resets the image to the shield background and shows the
                // initials of the name carried in dialog.
                if (!(value as Boolean)) {
                    val image = owner as ImageView
                    image.tag = null
                    image.setImageDrawable(null)
                    image.setBackgroundResource(R.drawable.ic_shield)
                    val message = extra as TextView
                    ViewUtils.bindAvatarPlaceholder(message, dialog as String)
                    ViewUtils.setVisible(message, true)
                }
            }
        }
    }
}
