/*
 * A no-argument callback that hands its captured references to
 * DownloadDialogs.tryInterstitialUnlock. The Ref wrappers are mutable boxes, so changes the callee
 * makes to the flags, the count or the holders are seen by every other holder of the same Ref
 * objects. Whatever the index, the same call is made with the same arguments in the same order.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.auth.PlaybackTracker
import app.databinding.SettingsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog as h_2
import kotlin.jvm.internal.Ref

internal class ViewRefreshAction(
    private val cancelledRef: Ref.BooleanRef,
    private val countRef: Ref.IntRef,
    private val binding: SettingsBinding,
    private val activity: Activity,
    private val flagA: Ref.BooleanRef,
    private val hostRef: Ref.ObjectRef<*>,
    private val handler: Handler,
    private val hostRef2: Ref.ObjectRef<*>,
    private val flagB: Ref.BooleanRef,
    private val flagC: Ref.BooleanRef,
    private val flagD: Ref.BooleanRef,
    private val flagE: Ref.BooleanRef,
    private val hostRef3: Ref.ObjectRef<*>,
    private val path: String,
    private val item: h_2,
    private val store: PlaybackTracker,
    private val index: Int
) : () -> Unit {

    override fun invoke() {
        when (index) {
            0 -> {
                // The argument order is not the constructor's: flagA and flagB move ahead of
                // countRef and flagC follows activity. Reordering fields or parameters would
                // therefore change which box the callee reads at each position.
                DownloadDialogs.tryInterstitialUnlock(
                    cancelledRef, flagA, flagB, countRef, binding, activity, flagC,
                    hostRef, handler, hostRef2, flagD, flagE, hostRef3, path, item, store
                )
            }
            1 -> {
                DownloadDialogs.tryInterstitialUnlock(
                    cancelledRef, flagA, flagB, countRef, binding, activity, flagC,
                    hostRef, handler, hostRef2, flagD, flagE, hostRef3, path, item, store
                )
            }
            else -> {
                DownloadDialogs.tryInterstitialUnlock(
                    cancelledRef, flagA, flagB, countRef, binding, activity, flagC,
                    hostRef, handler, hostRef2, flagD, flagE, hostRef3, path, item, store
                )
            }
        }
    }
}
