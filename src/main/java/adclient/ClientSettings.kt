/*
 * The ads client's settings, one per process: flags reads a flag of the ads SDK's flag table (an
 * overlay reads whether to drop its message).
 */
package adclient

import com.google.android.gms.internal.ads.Y6_2

class ClientSettings private constructor() {
    val flags = Flags()

    class Flags {
        fun read(flag: Y6_2): Any? = flag.read()
    }

    companion object {
        @JvmStatic
        val instance = ClientSettings()
    }
}
