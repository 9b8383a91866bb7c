/*
 * A callback whose branch is fixed by the constructor used. The primary constructor leaves index
 * at 0, and the secondary constructor, which takes the flags in a different positional order and
 * maps them by name, sets it to 1. Index 0 first marks flagA true and flagB false, then calls
 * tryInterstitialUnlock with the first three flags rotated. Index 1 forwards the flags in field
 * order. Both paths pass the same shared Ref boxes, so the callee sees and may change the caller's
 * state.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.databinding.SettingsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog as h_2
import kotlin.jvm.internal.Ref

internal class ToggleStateAction(
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val flagC: Ref.BooleanRef,
    private val countRef: Ref.IntRef,
    private val binding: SettingsBinding,
    private val activity: Activity,
    private val flagD: Ref.BooleanRef,
    private val hostRef: Ref.ObjectRef<*>,
    private val handler: Handler,
    private val hostRef2: Ref.ObjectRef<*>,
    private val flagE: Ref.BooleanRef,
    private val flagF: Ref.BooleanRef,
    private val hostRef3: Ref.ObjectRef<*>,
    private val path: String,
    private val item: h_2,
    private val callback: () -> Unit
) : () -> Unit {

    /**
     * Only the two constructors write this private field, so each instance always takes the same
     * branch.
     */
    private var index = 0

    constructor(
        flagA: Ref.BooleanRef,
        countRef: Ref.IntRef,
        binding: SettingsBinding,
        activity: Activity,
        flagB: Ref.BooleanRef,
        hostRef: Ref.ObjectRef<*>,
        handler: Handler,
        hostRef2: Ref.ObjectRef<*>,
        flagC: Ref.BooleanRef,
        flagD: Ref.BooleanRef,
        flagE: Ref.BooleanRef,
        flagF: Ref.BooleanRef,
        hostRef3: Ref.ObjectRef<*>,
        path: String,
        item: h_2,
        callback: () -> Unit
    ) : this(
        flagA,
        flagB,
        flagC,
        countRef,
        binding,
        activity,
        flagD,
        hostRef,
        handler,
        hostRef2,
        flagE,
        flagF,
        hostRef3,
        path,
        item,
        callback
    ) {
        index = 1
    }

    override fun invoke() {
        when (index) {
            0 -> {
                // These writes come before the call, so the callee already reads the updated
                // flags.
                flagA.element = true
                flagB.element = false
                DownloadDialogs.tryInterstitialUnlock(
                    flagC, flagD, flagA, countRef, binding, activity, flagB,
                    hostRef, handler, hostRef2, flagE, flagF, hostRef3, path, item, callback
                )
            }
            else -> {
                DownloadDialogs.tryInterstitialUnlock(
                    flagA, flagB, flagC, countRef, binding, activity, flagD,
                    hostRef, handler, hostRef2, flagE, flagF, hostRef3, path, item, callback
                )
            }
        }
    }
}
