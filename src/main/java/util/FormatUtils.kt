/*
 * Reads the installed app's identity (package, version, signer digests) and checks a downloaded
 * APK against its update descriptor: size, SHA-256, then the archive's package, version and
 * signers. Failures throw UpdateFailure with the code the update screen shows.
 */
package util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.update.UpdateArtifact
import app.update.UpdateFailure
import app.update.UpdatePackage
import app.update.UpdateSecurity
import java.io.File
import java.security.MessageDigest

internal object FormatUtils {

    /**
     * Reads the running app's own package with the signer flags; any failure there is reported as
     * package_mismatch, and a missing version name becomes an empty string.
     */
    fun installedVersion(context: Context): UpdatePackage {
        val info = try {
            packageInfo(context.packageManager, context.packageName, null)
        } catch (e: Exception) {
            throw UpdateFailure("package_mismatch")
        }
        return UpdatePackage(info.packageName, versionCode(info), info.versionName.orEmpty(), signers(info))
    }

    /** check runs between chunks, so a cancelled run stops reading. */
    fun verifyFile(context: Context, artifact: UpdateArtifact, file: File, check: () -> Unit) {
        // The size test comes before hashing, so a missing file or one of another length fails
        // without being read.
        if (!file.isFile || file.length() != artifact.bytes) throw UpdateFailure("file_verification_failed")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                // check also runs before the first read, and again after hashing before the
                // archive is parsed.
                check()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // hex gives two lowercase digits per byte (0x0A gives "0a", -1 gives "ff"), and the
        // comparison is case-sensitive, so artifact.sha256 must be lowercase hex to match.
        if (hex(digest.digest()) != artifact.sha256) throw UpdateFailure("file_verification_failed")
        check()
        val archive = try {
            // A null from getPackageArchiveInfo and any other exception both end as
            // file_verification_failed.
            packageInfo(context.packageManager, null, file)
        } catch (e: Exception) {
            throw UpdateFailure("file_verification_failed")
        }
        if (archive.packageName != artifact.packageName || versionCode(archive) != artifact.versionCode) {
            throw UpdateFailure("package_mismatch")
        }
        // The archive's signer digests and the artifact's currentSigners are each passed through
        // validateSigners, and the two results must be equal.
        if (UpdateSecurity.validateSigners(signers(archive)) != UpdateSecurity.validateSigners(artifact.currentSigners)) {
            throw UpdateFailure("signature_incompatible")
        }
    }

    @Suppress("DEPRECATION")
    private fun packageInfo(manager: PackageManager, packageName: String?, archive: File?): PackageInfo {
        // From API 28 the signing-certificate flag is used, before it the older signatures flag,
        // matching the field signers reads on each level.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        return if (archive != null) {
            manager.getPackageArchiveInfo(archive.path, flags) ?: throw UpdateFailure("file_verification_failed")
        } else {
            // The archive path passes null here, so a caller without an archive must give a
            // package name; installedVersion gives its own.
            manager.getPackageInfo(packageName!!, flags)
        }
    }

    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): List<String> {
        // From API 28 a package without signingInfo yields no signers; on older levels a null
        // signatures array also yields an empty list.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptyList()
            signing.apkContentsSigners
        } else {
            info.signatures
        }
        // Each signer certificate is hashed with SHA-256 to lowercase hex, in the order the
        // platform lists them.
        return signatures.orEmpty().map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
