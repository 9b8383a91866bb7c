/*
 * Groups an optional payload and target with a policy and fingerprint; toString hides all
 * contents.
 */
package app.panel

import com.google.gson.JsonObject

class NativeCataloguePage(
    val payload: JsonObject?,
    val target: DevicePlaybackTarget?,
    val policy: ExecutionPolicy,
    val registryFingerprint: String,
) {
    override fun toString(): String = "NativeCataloguePage([redacted])"
}
