/*
 * Runs one update attempt from start to finish. It resolves the descriptor URL, fetches the
 * artifact descriptor, then reuses or replaces the pending session and writes that session to
 * state.json atomically. Next it downloads the APK, resuming from the local file's length, and
 * verifies it. The installer, pendingSession and scope fields belong to UpdateViewModel, which
 * creates them; every progress state goes through publishIfCurrent, so a run that has been
 * cancelled or replaced stops reaching the UI.
 */
package app.update

import android.app.Application
import android.util.AtomicFile
import app.core.holder.TaggedHolder
import okhttp3.Request
import util.FormatUtils
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.io.File
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun UpdateViewModel.DownloadAndVerifyJob(trackedGeneration: Long) {
    val source = resolveUpdateUrl()
    val apiToken = ServerConfigManager.apiConfig.origin()
    val catalog = scope.fetchDescriptor(source, apiToken)

    // The holder is created on first use and cached on the view model, so later runs share its
    // storage directory and APK files.
    val sessionHolder = installer ?: TaggedHolder(getApplication()).also { installer = it }
    
    val activeSession = pendingSession
    // A saved session is dropped when either the descriptor URL or the artifact differs, so
    // partial bytes of a different APK are never resumed.
    if (activeSession != null && (activeSession.metadataOrigin != source || activeSession.artifact != catalog)) {
        sessionHolder.clearState(activeSession)
        pendingSession = null
    }

    // This check runs before a new session is created, so a descriptor it rejects leaves no new
    // pending session behind.
    UpdateSecurity.checkUpgrade(catalog, FormatUtils.installedVersion(getApplication<Application>()))

    // Reusing the pending session keeps its operationId, which maps to the same APK file, so a
    // previous partial download continues instead of restarting.
    val sessionTag = pendingSession ?: SavedUpdate(
        UUID.randomUUID().toString(),
        source,
        catalog
    ).also {
        pendingSession = it
    }

    val localFile = sessionHolder.getApkFile(sessionTag.operationId)
    
    // The file must exist so that its length can be read below; a freshly created empty file means
    // the download starts at offset zero.
    if (!localFile.exists() && !localFile.createNewFile()) {
        throw DownloadException("storage_unavailable")
    }

    // Prepare state
    val operationId = sessionTag.operationId
    sessionHolder.getApkFile(operationId)
    val stateTarget = File(sessionHolder.directory, "state.json")
    // The state file must not resolve to a location outside the storage directory
    if (stateTarget.canonicalFile != stateTarget) {
        throw DownloadException("storage_unavailable")
    }
    val stateFile = AtomicFile(stateTarget)
    // A blank origin stores the bare artifact JSON; otherwise schema 2 also records both the
    // metadata origin and the APK origin.
    val jsonCatalog = if (sessionTag.artifact.origin.isBlank()) {
        sessionTag.artifact.toJson()
    } else {
        if (sessionTag.artifact.origin.isBlank()) {
            throw DownloadException("descriptor_invalid")
        }
        sessionTag.artifact.toJson()
            .put("schema", 2)
            .put("metadata_origin", sessionTag.metadataOrigin)
            .put("apk_origin", sessionTag.artifact.origin)
    }
    val jsonBody = JSONObject()
        .put("origin", sessionTag.metadataOrigin)
        .put("operation", operationId)
        .put("artifact", jsonCatalog)
        .toString()
    val payloadBytes = jsonBody.toByteArray(Charsets.UTF_8)
    // AtomicFile keeps the previous state.json until finishWrite; failWrite drops the partial
    // write, and fd.sync forces the bytes to disk before the commit.
    val fileStream = stateFile.startWrite()
    try {
        fileStream.write(payloadBytes)
        fileStream.flush()
        fileStream.fd.sync()
        stateFile.finishWrite(fileStream)
    } catch (err: Exception) {
        stateFile.failWrite(fileStream)
        throw err
    }

    // Download
    publishIfCurrent(trackedGeneration, DownloadState(
        UpdatePhase.DOWNLOADING,
        localFile.length(),
        catalog.bytes,
        catalog.versionName
    ))

    val dispatcher = DownloadProgress(this, trackedGeneration, catalog, 0)

    // Example with catalog.bytes = 1000: a 400-byte file sends Range bytes=400-, a 1000-byte file
    // skips the request and goes straight to verification, and a 1200-byte file fails.
    val currentOffset = if (localFile.exists()) localFile.length() else 0L
    
    if (currentOffset != catalog.bytes) {
        if (currentOffset > catalog.bytes) {
            throw DownloadException("file_verification_failed")
        }
        val requestBuilder = Request.Builder()
        requestBuilder.url(catalog.apkUrl)
        requestBuilder.header("Accept", "application/vnd.android.package-archive, application/octet-stream")
        // Only an identity body keeps downloaded byte counts equal to file length, and
        // DownloadWriter rejects any other encoding.
        requestBuilder.header("Accept-Encoding", "identity")
        requestBuilder.header("Cache-Control", "no-cache")

        if (currentOffset > 0L) {
            requestBuilder.header("Range", "bytes=$currentOffset-")
        }
        val req = requestBuilder.build()
        val handler = DownloadWriter(currentOffset, catalog, localFile, dispatcher)
        // The blocking network and file work runs on the IO dispatcher, not on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            scope.executeGuarded(req, handler)
        }
    }

    // Verify
    publishIfCurrent(trackedGeneration, DownloadState(
        UpdatePhase.VERIFYING,
        localFile.length(),
        catalog.bytes,
        catalog.versionName
    ))

    // Verification also runs when no bytes were fetched, so a file left complete by an earlier run
    // is still checked before READY.
    FormatUtils.verifyFile(
        getApplication<Application>(),
        catalog,
        localFile,
        DataSource(1, coroutineContext)
    )

    // READY reports the full artifact size as both progress values, whatever was transferred in
    // this run.
    publishIfCurrent(trackedGeneration, DownloadState(
        UpdatePhase.READY,
        catalog.bytes,
        catalog.bytes,
        catalog.versionName
    ))
}
