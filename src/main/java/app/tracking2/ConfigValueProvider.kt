/*
 * Resolves hostnames under a public-address rule, returns typed flag values, and packs items into
 * bytes, all behind one class whose integer `kind` decides what `supply()` reads. `resolve()`
 * hands the hostname to `UriValidator.fallbackPolicy` and returns the addresses only if every one
 * passes `UriValidator.isPublicAddress`. `supply()` branches on `kind` to read one flag and cast
 * it to Boolean, Long, Int or String. The companion holds one shared instance for each kind from
 * 13 to 29. The cache and lookup methods keep no state and always miss. `encode` turns each item
 * into a Bundle and writes them, with a timestamp, through a Parcel into a byte array.
 * Not kept (no file builds them): kind 3's no-argument constructor and the InstanceSupplier role, which touched and built obfuscated library singletons (x5.C_2, x5.T_2, animation.AnimationRegistry) no file holds.
 */
package app.tracking2

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import app.media.AdCache
import app.media.FlagRegistry
import app.media.ValueSupplier
import app.net.request.AddressResolver
import app.panel.NetworkPolicyRejectedException
import app.panel.UriValidator
import appset.client.AdItemBinding
import cache.CacheKey
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.d3_2
import com.google.android.gms.internal.measurement.g4_2
import com.google.android.gms.internal.measurement.h4_2
import com.google.android.gms.internal.measurement.i4_2
import com.google.android.gms.internal.measurement.n3_2
import com.google.android.gms.internal.measurement.o3_2
import com.google.android.gms.internal.measurement.p3
import app.handler.ComponentFactory
import com.google.common.collect.ImmutableList
import filecache.FileCache
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Objects
import lookup.StringLookup

/**
 * `kind` is fixed at construction and only `supply()` reads it; the no-argument constructor sets 3
 * and the Context constructor sets 10, and neither value has its own `supply()` branch.
 */
class ConfigValueProvider(@JvmField val kind: Int) :
    AddressResolver, StringLookup, FileCache, AdCache, ValueSupplier {
    constructor(context: Context) : this(10) {
        context.applicationContext
    }

    // ResolverMode
    @Throws(NetworkPolicyRejectedException::class, UnknownHostException::class)
    override fun resolve(hostname: String): List<InetAddress> {
        val addrs = UriValidator.fallbackPolicy.lookup(hostname)
        // An empty result counts as a rejection, so callers never receive an empty list.
        if (addrs.isEmpty()) throw NetworkPolicyRejectedException()
        // One non-public address among several rejects the whole hostname, so a returned list
        // never mixes public and non-public addresses.
        addrs.forEach { addr ->
            if (!UriValidator.isPublicAddress(addr)) throw NetworkPolicyRejectedException()
        }
        return addrs
    }

    /**
     * Always misses, whatever the key and extra.
     */
    override fun lookup(key: String, extra: String): String? = null

    /**
     * Always a miss, so callers must be ready to build the file themselves.
     */
    override fun get(key: CacheKey): File? = null

    override fun supply(): Any? {
        // Each kind reads exactly one flag. Kinds 18 and 22 read a Long and narrow it with
        // `toInt()`, which keeps only the low 32 bits (4294967297L becomes 1). Kinds 13, 29 and
        // any other value fall to the else branch.
        val provider = when (kind) {
            14 -> {
                n3_2.I.H.H as o3_2
                p3.a.b() as Boolean
            }
            15 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.b.b() as Long
            }
            16 -> {
                FlagRegistry.flags
                g4_2.I.H.H as h4_2
                i4_2.b.b() as Boolean
            }
            17 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.l.b() as String?
            }
            18 -> {
                FlagRegistry.flags
                b3_2.I.get()
                (d3_2.k0.b() as Long).toInt()
            }
            19 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.u0.b() as String?
            }
            20 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.N.b() as String?
            }
            21 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.U.b() as Long
            }
            22 -> {
                FlagRegistry.flags
                b3_2.I.get()
                (d3_2.K.b() as Long).toInt()
            }
            23 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.S.b() as Long
            }
            24 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.I.b() as Long
            }
            25 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.v0.b() as Long
            }
            26 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.i.b() as Long
            }
            27 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.V.b() as Long
            }
            28 -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.h.b() as String?
            }
            else -> {
                FlagRegistry.flags
                b3_2.I.get()
                d3_2.p0.b() as Long
            }
        }
        // The declared type is `Any?`, so callers must cast to the type their kind's branch
        // produces.
        return provider
    }

    /**
     * Discards the binding, which is why `get` can never return what was put.
     */
    override fun put(key: CacheKey, binding: AdItemBinding) = Unit

    override fun clear() = Unit

    /**
     * One shared instance per kind from 13 to 29, named after the type `supply()` returns for it.
     * `longValueNinth` (13) and `longValueEighth` (29) both land in the else branch.
     */
    companion object {
        @JvmField
        val longValueNinth = ConfigValueProvider(13)
        @JvmField
        val booleanFlag = ConfigValueProvider(14)
        @JvmField
        val longValueFirst = ConfigValueProvider(15)
        @JvmField
        val booleanValue = ConfigValueProvider(16)
        @JvmField
        val stringValueFirst = ConfigValueProvider(17)
        @JvmField
        val intValueFirst = ConfigValueProvider(18)
        @JvmField
        val stringValueSecond = ConfigValueProvider(19)
        @JvmField
        val stringValueThird = ConfigValueProvider(20)
        @JvmField
        val longValueSecond = ConfigValueProvider(21)
        @JvmField
        val intValueSecond = ConfigValueProvider(22)
        @JvmField
        val longValueThird = ConfigValueProvider(23)
        @JvmField
        val longValueFourth = ConfigValueProvider(24)
        @JvmField
        val longValueFifth = ConfigValueProvider(25)
        @JvmField
        val longValueSixth = ConfigValueProvider(26)
        @JvmField
        val longValueSeventh = ConfigValueProvider(27)
        @JvmField
        val stringValueFourth = ConfigValueProvider(28)
        @JvmField
        val longValueEighth = ConfigValueProvider(29)

        @JvmStatic
        fun encode(items: ImmutableList<*>, time: Long): ByteArray {
            // Every converted item must be a Bundle, or the cast throws `ClassCastException`
            // partway through the list.
            // Kind 2 of ComponentFactory turns each cue into its Bundle.
            val converter = ComponentFactory(2)
            val list = ArrayList<Bundle>(items.size)
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                list.add(converter.apply(iterator.next()) as Bundle)
            }
            val bundle = Bundle()
            // Readers of these bytes must use the same keys: "c" for the list and "d" for the
            // time.
            bundle.putParcelableArrayList("c", list)
            bundle.putLong("d", time)
            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            val bytes = parcel.marshall()
            // Recycling happens after `marshall()` because the Parcel must not be used once it is
            // returned to the pool.
            parcel.recycle()
            return bytes
        }

        @JvmStatic
        fun toCharSequence(value: Any?): CharSequence {
            // A null value throws `NullPointerException` here, so the result is never null; other
            // values pass through `toString()`, so Int 42 becomes "42".
            Objects.requireNonNull(value)
            return if (value is CharSequence) value else value.toString()
        }
    }
}
