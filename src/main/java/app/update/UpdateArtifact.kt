/*
 * Holds a parsed update descriptor. origin is set after construction, so equals and copy ignore
 * it.
 */
package app.update

internal data class UpdateArtifact(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val bytes: Long,
    val currentSigners: List<String>,
) {
    var origin: String = ""

    fun toJson() = UpdateDescriptorCodec.toJson(this)
}
