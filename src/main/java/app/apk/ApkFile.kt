/*
 * The app's own installed base APK as runApkMeasurement reads it: its path and a stamp of the
 * install (package update time, file size and modification time, and whether the install is split)
 * that tells whether the file changed between two reads.
 */
package app.apk

import android.content.Context
import app.library.FileStamp
import java.io.File

class ApkFile(private val context: Context) {

    /** The base APK's path, or null when the package manager gives none. */
    val path: String? get() = context.applicationInfo.sourceDir?.takeIf { it.isNotBlank() }

    /** The install's current stamp; null when the file is missing or the package can't be read. */
    fun readStamp(): FileStamp? {
        val apkPath = path ?: return null
        val file = File(apkPath)
        if (!file.isFile) return null
        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull() ?: return null
        return FileStamp(
            identity = file.canonicalPath,
            updatedAt = info.lastUpdateTime,
            size = file.length(),
            modifiedAt = file.lastModified(),
            split = !context.applicationInfo.splitSourceDirs.isNullOrEmpty(),
        )
    }
}
