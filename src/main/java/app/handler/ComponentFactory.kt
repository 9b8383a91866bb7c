/*
 * Implements several interfaces on one class whose kind picks the behaviour, with no target
 * object. apply converts a Cue to a Bundle (kind 2) and back (kind 1), reads a timestamp (kind
 * 3) or wraps its input, b returns components from registrars, and invoke and q forward calls to
 * their argument. The Bundle written by kind 2 is what kind 1 reads. The secondary constructors
 * fix kind at 24, 25, 26 or 28, or pass it through.
 */
package app.handler

import android.os.Bundle
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.text.Cue
import com.google.firebase.abt.component.AbtRegistrar
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.datatransport.TransportRegistrar
import E0.V_2
import java.util.concurrent.ScheduledExecutorService

class ComponentFactory(val kind: Int) : w5.f_2,
    K5.e_2, S4.c_2, V.q_2,
    OnApplyWindowInsetsListener {

    /**
     * These constructors discard their arguments; only the kind they pass on matters.
     */
    constructor(a: N0.a_2, f: Float) : this(26)
    constructor(a: N0.a_2, i: Int) : this(24)
    constructor(a: N0.a_2, state: E0.I_2, i: Int) : this(25)
    constructor(a: N0.a_2, notUsed: Any?, i: Int) : this(i)
    constructor(a: N0.a_2, z: Boolean, i: Int) : this(28)

    override fun apply(o: Any?): Any? {
        when (kind) {
            // Kind 0 returns its input unchanged, only cast to A1.w_2.
            0 -> return o as A1.w_2
            // Rebuilds a Cue from a Bundle: the text and its spans, two alignments, a bitmap
            // (parcelled or as PNG bytes), and numeric fields whose missing keys fall back to
            // defaults.
            1 -> return Cue.fromBundle(o as Bundle)
            // Writes a Cue into a Bundle that kind 1 can read back, its bitmap as PNG bytes.
            2 -> return (o as Cue).toSerializableBundle()
            3 -> {
                val startTime = (o as D1.a_2).b
                // Maps b of -9223372036854775807 to 0 and returns every other value, including
                // negatives, unchanged.
                return if (startTime == -9223372036854775807L) 0L else startTime
            }
            else -> return N0.e_2(o as H0.t_2)
        }
    }

    /**
     * Kinds 12 to 15 ignore n and return one of three ExecutorsRegistrar executors or
     * L5.m_2.INSTANCE; kinds 8, 19 and 20 pass n to the matching registrar method, and any other
     * kind falls to TransportRegistrar.a(n).
     */
    override fun b(n: D2.n_2): Any? {
        return when (kind) {
            8 -> AbtRegistrar.a(n)
            12 -> ExecutorsRegistrar.a.get() as ScheduledExecutorService
            13 -> ExecutorsRegistrar.c.get() as ScheduledExecutorService
            14 -> ExecutorsRegistrar.b.get() as ScheduledExecutorService
            15 -> L5.m_2.INSTANCE
            19 -> TransportRegistrar.c(n)
            20 -> TransportRegistrar.b(n)
            else -> TransportRegistrar.a(n)
        }
    }

    /**
     * Pads only the bottom, by the system bars' bottom inset, whatever the kind, and returns x0
     * unchanged.
     */
    override fun onApplyWindowInsets(view: View, x0: WindowInsetsCompat): WindowInsetsCompat {
        val f = x0.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(0, 0, 0, f.bottom)
        return x0
    }

    /**
     * Kind 17 reports "Player release timed out." to the V_2 argument through g, wrapped in M0.l_2
     * with 2 and 1003; kind 18 calls A; every other kind only casts its argument to N0.b_2, which
     * throws ClassCastException for any other type.
     */
    override fun invoke(o: Any?) {
        when (kind) {
            17 -> {
                val v2 = o as V_2
                val timeoutException = H4.a_2("Player release timed out.")
                v2.g(M0.l_2(2, timeoutException, 1003))
            }
            18 -> (o as V_2).A()
            22, 23, 24, 25, 26, 27, 28 -> o as N0.b_2
            else -> o as N0.b_2
        }
    }

    /**
     * Calls l on the given S4.o_2 whatever the kind.
     */
    override fun q(it: S4.o_2) {
        it.l()
    }
}
