/*
 * Builds the suspend body that decides whether a saved download can be resumed for job id. It
 * reads state.json through an AtomicFile and keeps the saved session only if its origin, artifact
 * and partial APK agree with the freshly fetched descriptor and a newer version exists. Otherwise
 * it removes the session, then stores the result in pendingSession and publishes an
 * already-current, idle or paused state.
 */
package app.update

import android.util.AtomicFile
import app.core.holder.TaggedHolder
import com.garvenix.orgs.data.remote.ServerConfigManager
import org.json.JSONObject
import util.FormatUtils
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Restores a previously saved download session for job `id`, keeps it only while it
 * still matches the latest descriptor, and publishes the resulting state.
 */
internal fun cacheStateLoader(viewModel: UpdateViewModel): suspend (Long) -> Unit = { id ->
    val origin = viewModel.resolveUpdateUrl()
    val holder = TaggedHolder(viewModel.appContext())
    viewModel.installer = holder
    val panelOrigin = ServerConfigManager.apiConfig.origin()
    val stateFile = AtomicFile(File(holder.directory as File, "state.json"))
    val saved: PendingSession? = try {
        val text = stateFile.openRead().use { stream ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            while (true) {
                val read = stream.read(chunk)
                if (read < 0) {
                    break
                }
                // A saved state above this size is rejected.
                if (buffer.size() + read > 20000) {
                    throw UpdateFailure("descriptor_invalid")
                }
                buffer.write(chunk, 0, read)
            }
            String(buffer.toByteArray(), Charsets.UTF_8)
        }
        val json = JSONObject(text)
        if (json.getString("origin") == origin) {
            val operation = json.getString("operation")
            val artifactJson = json.getJSONObject("artifact").toString()
            val descriptor = UpdateDescriptorCodec.parseDescriptor(artifactJson, origin, panelOrigin)
            val apk = holder.getApkFile(operation)
            // A partial file longer than the descriptor's byte count cannot belong to it, so that
            // session is dropped.
            if (apk.exists() && apk.isFile && apk.length() <= descriptor.bytes) {
                PendingSession(operation, origin, descriptor)
            } else {
                null
            }
        } else {
            null
        }
    } catch (exception: Exception) {
        // Any failure, such as a missing file, an oversized state or bad JSON, counts as no saved
        // session instead of aborting the load.
        null
    }
    val latest = viewModel.scope.fetchDescriptor(origin, ServerConfigManager.apiConfig.origin())
    val installed = FormatUtils.installedVersion(viewModel.appContext())
    var resumable: PendingSession? = null
    if (saved != null && saved.artifact == latest && latest.versionCode > installed.versionCode &&
        holder.getApkFile(saved.operation).length() > 0L
    ) {
        // Resuming needs an equal artifact, a strictly newer version and a non-empty APK; with
        // latest version 12 and installed 12, nothing resumes.
        resumable = saved
    }
    if (saved != null && resumable == null) {
        // A saved session that fails any check is deleted along with its files.
        holder.remove(saved)
    }
    viewModel.pendingSession = resumable
    if (latest.versionCode <= installed.versionCode) {
        viewModel.publishIfCurrent(id, DownloadState(reason = "already_current"))
    } else {
        UpdateSecurity.checkUpgrade(latest, installed)
        val state = if (resumable == null) {
            DownloadState()
        } else {
            // Paused reports the bytes already on disk against the latest total.
            DownloadState(UpdatePhase.PAUSED, holder.getApkFile(resumable.operation).length(), latest.bytes, latest.versionName)
        }
        viewModel.publishIfCurrent(id, state)
    }
}
