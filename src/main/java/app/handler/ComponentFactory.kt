/*
 * Implements several interfaces on one class whose kind picks the behaviour, with no target
 * object. apply converts a G0.b_2 to a Bundle (kind 2) and back (kind 1), reads a timestamp (kind
 * 3) or wraps its input, b returns components from registrars, and invoke and q forward calls to
 * their argument. The Bundle written by kind 2 is exactly what kind 1 reads, using the same G0.b_2
 * and G0.d_2 keys, so changing a key, type or field on one side needs the matching change on the
 * other. The secondary constructors fix kind at 24, 25, 26 or 28, or pass it through.
 */
package app.handler

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import com.google.firebase.abt.component.AbtRegistrar
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.datatransport.TransportRegistrar
import E0.V_2
import V.x0_2
import java.io.ByteArrayOutputStream
import java.util.Objects
import java.util.concurrent.ScheduledExecutorService

class ComponentFactory(val kind: Int) : w5.f_2,
    K5.e_2, S4.c_2, V.q_2,
    H0.i_2 {

    /**
     * These constructors discard their arguments; only the kind they pass on matters.
     */
    constructor(a: N0.a_2, f: Float) : this(26)
    constructor(a: N0.a_2, i: Int) : this(24)
    constructor(a: N0.a_2, state: E0.I_2, i: Int) : this(25)
    constructor(a: N0.a_2, notUsed: Any?, i: Int) : this(i)
    constructor(a: N0.a_2, z: Boolean, i: Int) : this(28)

    override fun apply(o: Any?): Any? {
        var z = true
        when (kind) {
            // Kind 0 returns its input unchanged, only cast to A1.w_2.
            0 -> return o as A1.w_2
            1 -> {
                // Rebuilds a G0.b_2 from a Bundle: the text and its spans, two alignments, a
                // bitmap, and numeric fields whose missing keys fall back to defaults.
                val bundle = o as Bundle
                val s1: CharSequence?
                val s = G0.b_2.r
                val charSequence = bundle.getCharSequence(s)
                var charSequence2: CharSequence? = charSequence
                // Spans are restored only when both the text and the span list are present;
                // otherwise the plain CharSequence, or null, is used as is.
                if (charSequence != null) {
                    val parcelableArrayList = bundle.getParcelableArrayList<Bundle>(G0.b_2.s)
                    if (parcelableArrayList != null) {
                        val spannable = SpannableString.valueOf(charSequence)
                        s1 = spannable
                        for (bundle2 in parcelableArrayList) {
                            val start = bundle2.getInt(G0.d_2.a)
                            val end = bundle2.getInt(G0.d_2.b)
                            val flags = bundle2.getInt(G0.d_2.c)
                            // Each span entry holds start, end, flags, a type code and an extra
                            // bundle; type defaults to -1 when absent, and any type other than 1,
                            // 2 or 3 is skipped.
                            val type = bundle2.getInt(G0.d_2.d, -1)
                            val bundle3 = bundle2.getBundle(G0.d_2.e)
                            when (type) {
                                1 -> {
                                    val s2 = G0.g_2.c
                                    // bundle3!! throws if the extra bundle is missing, and
                                    // requireNonNull throws if it lacks the string under G0.g_2.c.
                                    val str = Objects.requireNonNull(bundle3!!.getString(s2))
                                    spannable.setSpan(G0.g_2(str, bundle3.getInt(G0.g_2.d)), start, end, flags)
                                }
                                2 -> {
                                    spannable.setSpan(G0.h_2(bundle3!!.getInt(G0.h_2.d), bundle3.getInt(G0.h_2.e), bundle3.getInt(G0.h_2.f)), start, end, flags)
                                }
                                3 -> {
                                    // Type 3 spans carry no extras and are rebuilt from their
                                    // position and flags alone.
                                    spannable.setSpan(G0.e_2(), start, end, flags)
                                }
                            }
                        }
                        charSequence2 = s1
                    }
                }
                val textAlignment = bundle.getSerializable(G0.b_2.t) as Layout.Alignment?
                val alignment = bundle.getSerializable(G0.b_2.u) as Layout.Alignment?
                var bitmap = bundle.getParcelable<Parcelable>(G0.b_2.v) as Bitmap?
                if (bitmap == null) {
                    val byteArray = bundle.getByteArray(G0.b_2.w)
                    if (byteArray != null) {
                        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    }
                }
                val s3 = G0.b_2.x
                val float2: Float
                val i2: Int
                // The float under x and the int under y are read only as a pair: if either key is
                // missing, both fall back to -Float.MAX_VALUE and Int.MIN_VALUE. A bundle with
                // x=0.5 but no y yields (-3.4028235E38, Int.MIN_VALUE).
                if (bundle.containsKey(s3)) {
                    val s4 = G0.b_2.y
                    if (bundle.containsKey(s4)) {
                        float2 = bundle.getFloat(s3)
                        i2 = bundle.getInt(s4)
                    } else {
                        float2 = -3.4028235E38f
                        i2 = Int.MIN_VALUE
                    }
                } else {
                    float2 = -3.4028235E38f
                    i2 = Int.MIN_VALUE
                }
                val s5 = G0.b_2.z
                // Single fields use the same fallbacks: Int.MIN_VALUE for ints and
                // -Float.MAX_VALUE for floats.
                val i3 = if (bundle.containsKey(s5)) bundle.getInt(s5) else Int.MIN_VALUE
                val s6 = G0.b_2.A
                val float3 = if (bundle.containsKey(s6)) bundle.getFloat(s6) else -3.4028235E38f
                val s7 = G0.b_2.B
                val i4 = if (bundle.containsKey(s7)) bundle.getInt(s7) else Int.MIN_VALUE
                val s8 = G0.b_2.D
                val float4: Float
                val i5: Int
                // D and C are paired the same way, but here the float key D is checked first; kind
                // 2 writes D as a float and C as an int, matching these reads.
                if (bundle.containsKey(s8)) {
                    val s9 = G0.b_2.C
                    if (bundle.containsKey(s9)) {
                        float4 = bundle.getFloat(s8)
                        i5 = bundle.getInt(s9)
                    } else {
                        float4 = -3.4028235E38f
                        i5 = Int.MIN_VALUE
                    }
                } else {
                    float4 = -3.4028235E38f
                    i5 = Int.MIN_VALUE
                }
                val s10 = G0.b_2.E
                val float5 = if (bundle.containsKey(s10)) bundle.getFloat(s10) else -3.4028235E38f
                val s11 = G0.b_2.F
                val float6 = if (bundle.containsKey(s11)) bundle.getFloat(s11) else -3.4028235E38f
                val s12 = G0.b_2.G
                val i6: Int
                // A missing G key sets i6 to -16777216 and also clears z, which forces flag to
                // false below even if H is stored as true.
                if (bundle.containsKey(s12)) {
                    i6 = bundle.getInt(s12)
                } else {
                    z = false
                    i6 = -16777216
                }
                val s13 = G0.b_2.H
                // flag is true only when H is true and G was present, e.g. H=true without G gives
                // false.
                val flag = if (bundle.getBoolean(s13, false)) z else false
                val s14 = G0.b_2.I
                val i7 = if (bundle.containsKey(s14)) bundle.getInt(s14) else Int.MIN_VALUE
                val s15 = G0.b_2.J
                // J is the one field that defaults to 0.0f instead of a minimum value.
                val float7 = if (bundle.containsKey(s15)) bundle.getFloat(s15) else 0.0f
                return G0.b_2(charSequence2, textAlignment, alignment, bitmap, float2, i2, i3, float3, i4, i5, float4, float5, float6, flag, i6, i7, float7)
            }
            2 -> {
                // Writes a G0.b_2 into a Bundle that kind 1 can read back.
                val cueBundle = o as G0.b_2
                val bundle4 = Bundle()
                val charSequence3 = cueBundle.a
                if (charSequence3 != null) {
                    bundle4.putCharSequence(G0.b_2.r, charSequence3)
                    // Span entries are built only for Spanned text; spans other than G0.g_2,
                    // G0.h_2 and G0.e_2 are not written and so are lost on the round trip.
                    if (charSequence3 is Spanned) {
                        val spanned = charSequence3 as Spanned
                        val arrayList = ArrayList<Bundle>()
                        val gArr = spanned.getSpans(0, spanned.length, G0.g_2::class.java)
                        val length = gArr.size
                        for (i8 in 0 until length) {
                            val span = gArr[i8]
                            val bundle5 = Bundle()
                            bundle5.putString(G0.g_2.c, span.a)
                            bundle5.putInt(G0.g_2.d, span.b)
                            // G0.d_2.a builds each entry from spanned, the span, the type code 1,
                            // 2 or 3 that kind 1 switches on, and the extras bundle (null for type
                            // 3).
                            arrayList.add(G0.d_2.a(spanned, span, 1, bundle5))
                        }
                        val hArr = spanned.getSpans(0, spanned.length, G0.h_2::class.java)
                        val length2 = hArr.size
                        for (i9 in 0 until length2) {
                            val span = hArr[i9]
                            val bundle6 = Bundle()
                            bundle6.putInt(G0.h_2.d, span.a)
                            bundle6.putInt(G0.h_2.e, span.b)
                            bundle6.putInt(G0.h_2.f, span.c)
                            arrayList.add(G0.d_2.a(spanned, span, 2, bundle6))
                        }
                        val eArr = spanned.getSpans(0, spanned.length, G0.e_2::class.java)
                        val length3 = eArr.size
                        for (i10 in 0 until length3) {
                            arrayList.add(G0.d_2.a(spanned, eArr[i10], 3, null))
                        }
                        // An empty list is left out entirely, so on read-back kind 1 keeps the
                        // text without restoring spans.
                        if (!arrayList.isEmpty()) {
                            bundle4.putParcelableArrayList(G0.b_2.s, arrayList)
                        }
                    }
                }
                bundle4.putSerializable(G0.b_2.t, cueBundle.b)
                bundle4.putSerializable(G0.b_2.u, cueBundle.c)
                // Every numeric field is written unconditionally, so on read-back all of kind 1's
                // containsKey checks succeed and default values such as Int.MIN_VALUE pass through
                // unchanged.
                bundle4.putFloat(G0.b_2.x, cueBundle.e)
                bundle4.putInt(G0.b_2.y, cueBundle.f)
                bundle4.putInt(G0.b_2.z, cueBundle.g)
                bundle4.putFloat(G0.b_2.A, cueBundle.h)
                bundle4.putInt(G0.b_2.B, cueBundle.i)
                bundle4.putInt(G0.b_2.C, cueBundle.n)
                bundle4.putFloat(G0.b_2.D, cueBundle.o)
                bundle4.putFloat(G0.b_2.E, cueBundle.j)
                bundle4.putFloat(G0.b_2.F, cueBundle.k)
                bundle4.putBoolean(G0.b_2.H, cueBundle.l)
                bundle4.putInt(G0.b_2.G, cueBundle.m)
                bundle4.putInt(G0.b_2.I, cueBundle.p)
                bundle4.putFloat(G0.b_2.J, cueBundle.q)
                val bitmap = cueBundle.d
                if (bitmap != null) {
                    // The bitmap is stored as PNG bytes under w rather than as a Parcelable, which
                    // is why kind 1 has its decodeByteArray fallback; PNG is lossless, so the
                    // quality of 0 has no effect, and compress's boolean result goes to H0.a_2.k.
                    val bs = ByteArrayOutputStream()
                    H0.a_2.k(bitmap.compress(Bitmap.CompressFormat.PNG, 0, bs))
                    bundle4.putByteArray(G0.b_2.w, bs.toByteArray())
                }
                return bundle4
            }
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
     * Pads only the bottom, by the d value of f(519), whatever the kind, and returns x0 unchanged.
     */
    override fun i(view: View, x0: x0_2): x0_2 {
        val f = x0.a.f(519)
        view.setPadding(0, 0, 0, f.d)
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
