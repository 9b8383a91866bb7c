/*
 * Holds the installed app's identity, which checkUpgrade compares with an incoming artifact.
 */
package app.update

internal data class UpdatePackage(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val currentSigners: List<String>,
)
