/*
 * Turns a JSON update descriptor into an UpdateArtifact and turns an artifact back into JSON. Any
 * rejection throws an UpdateException with a code. Fields are read through strict typed readers.
 * The origins are then checked with UpdateSecurity, then the APK path and the value ranges, and
 * the signers last. toJson writes schema 1 with no origin bindings.
 */
package app.update

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object UpdateDescriptorCodec {
    fun parseDescriptor(
        body: String,
        metadataOrigin: String,
        panelOrigin: String,
    ): UpdateArtifact {
        if (body.length > 16_384) throw UpdateException("descriptor_invalid")
        val json = try { JSONObject(body) } catch (_: Exception) {
            throw UpdateException("descriptor_invalid")
        }
        // schema must be an integral 2, so "2" or 2.0 fails. available must be a real JSON
        // boolean, not the string "true".
        if (json.readLong("schema") != 2L || json.opt("available") !is Boolean) {
            throw UpdateException("descriptor_invalid")
        }
        // A well-formed descriptor with available false gets its own code, update_unavailable.
        if (!json.getBoolean("available")) throw UpdateException("update_unavailable")
        // The field must exist and be an array, and every element must be a string.
        val signers = json.optJSONArray("current_signers_sha256")
            ?.let { array -> List(array.length()) { array.opt(it) as? String ?: throw UpdateException("descriptor_invalid") } }
            ?: throw UpdateException("descriptor_invalid")
        val packageName = json.readString("app_package")
        val versionCode = json.readLong("version_code")
        val versionName = json.readString("version_name")
        val apkUrl = json.readString("apk_url")
        val sha256 = json.readString("apk_sha256")
        val bytes = json.readLong("apk_bytes")
        val metadataBinding = json.readString("metadata_origin")
        val artifactBinding = json.readString("apk_origin")
        val expectedOrigin = UpdateSecurity.publicOrigin(metadataOrigin, panelOrigin)
        val artifactOrigin = UpdateSecurity.publicOrigin(artifactBinding, panelOrigin)
        // The artifact must be bound to its own origin, distinct from the metadata origin.
        if (
            expectedOrigin != metadataOrigin ||
            metadataBinding != expectedOrigin ||
            artifactBinding != artifactOrigin ||
            artifactOrigin == expectedOrigin
        ) {
            throw UpdateException("descriptor_invalid")
        }
        // The last path segment must end with "<sha256>.apk".
        val artifactPath = UpdateSecurity.toPublicOriginUri(apkUrl).rawPath.orEmpty()
        val expectedName = "$sha256.apk"
        // The version code is capped at Int.MAX_VALUE, and the size must be 1 byte to 512 MiB.
        if (
            !artifactPath.substringAfterLast('/').endsWith(expectedName) ||
            packageName != UpdateSecurity.PACKAGE_NAME ||
            versionCode !in 1..Int.MAX_VALUE ||

            versionName.isBlank() ||
            versionName.length > 50 ||
            versionName.any { it.isISOControl() } ||

            !UpdateSecurity.SHA256_PATTERN.matches(sha256) ||
            bytes !in 1..(512L * 1024 * 1024)
        ) {
            throw UpdateException("descriptor_invalid")
        }
        val uri = UpdateSecurity.toPublicOriginUri(apkUrl)
        val path = uri.rawPath.orEmpty()
        // The URL host must match the bound artifact origin. The path allows only safe characters,
        // must end in .apk and must not contain "..".
        if (
            "https://${uri.host.lowercase(Locale.US)}" != artifactOrigin ||
            !Regex("/[A-Za-z0-9_./-]+\\.apk").matches(path) ||
            ".." in path ||
            !path.substringAfterLast('/').contains(sha256)
        ) throw UpdateException("descriptor_invalid")
        // Requires 1 to 8 distinct lowercase hex digests; otherwise it fails with
        // signature_unavailable.
        val currentSigners = UpdateSecurity.validateSigners(signers)
        return UpdateArtifact(
            packageName,
            versionCode,
            versionName,
            apkUrl,
            sha256,
            bytes,
            currentSigners,
        ).also { it.origin = artifactOrigin }
    }

    /**
     * A missing, null or non-string value fails; numbers are never turned into text.
     */
    fun JSONObject.readString(key: String): String =
        opt(key) as? String ?: throw UpdateException("descriptor_invalid")

    /**
     * Only integral JSON numbers are accepted, so fractional values fail.
     */
    fun JSONObject.readLong(key: String): Long =
        when (val value = opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw UpdateException("descriptor_invalid")
        }

    fun toJson(artifact: UpdateArtifact): JSONObject = JSONObject()
        .put("schema", 1).put("available", true)
        .put("app_package", artifact.packageName)
        .put("version_code", artifact.versionCode)
        .put("version_name", artifact.versionName)
        .put("apk_url", artifact.apkUrl)
        .put("apk_sha256", artifact.sha256)
        .put("apk_bytes", artifact.bytes)
        .put("current_signers_sha256", JSONArray(artifact.currentSigners))
}
