/*
 * Computes a SHA-256 of the app's own installed APK in two ways, through NativeIntegrity over
 * several candidate paths and through a Java stream read, and combines both into an Evidence
 * value. After a one-second delay it clears a stored flag and tries native measurement on each
 * path until one reports MEASURED or a shared ten-second budget runs out. It then runs the Java
 * measure. The Evidence goes to IntegrityReporter before it is handed to reportSink. Cancellation
 * is checked between stages and always rethrown, and Java-side failures become UNAVAILABLE.
 */
package app.library

import android.content.Context
import android.os.SystemClock
import app.apk.ApkFile
import app.guard.ReadGuard
import com.garvenix.orgs.data.NativeIntegrity
import com.garvenix.orgs.data.NativeMeasurementCancellation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

suspend fun runApkMeasurement( appContext: Context, reportSink: suspend (ArtifactReport) -> Unit,)
 {
	delay(1000L)
	// runCatching keeps a preferences failure from stopping the measurement.
	runCatching { appContext.getSharedPreferences("sd_apk_observation_v1", Context.MODE_PRIVATE).edit().remove("measured").apply() }

	// Native measurement is tied to the job running this task; without one there is nothing to do.
	val job = coroutineContext[Job] ?: return
	val cancellation = NativeMeasurementCancellation(job)
	val nativeProcessPath = NativeIntegrity.getOwnApkPath()
	coroutineContext.ensureActive()
	val lastProcessPaths =
		runCatching {
			val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
			// Blank paths and paths over 4096 characters are dropped, duplicates are removed and
			// at most three are kept, while any PackageManager failure yields an empty list.
			listOfNotNull(appContext.applicationInfo.sourceDir, appContext.packageCodePath, packageInfo.applicationInfo?.sourceDir).filter { !it.isBlank() && it.length <= 4096 }.distinct().take(3)
		}.getOrElse { emptyList() }
	val nativeResult =
		(listOfNotNull(nativeProcessPath) + lastProcessPaths).distinct().take(4).let { paths ->
			var deadline = SystemClock.elapsedRealtime() + 10000L
			// This stays "invalid_path" only when there is no candidate path at all.
			var selectedResult: app.library.Result = ReportParser.failure("invalid_path")
			for (ownApkPath in paths) {
				coroutineContext.ensureActive()
				val remaining = deadline - SystemClock.elapsedRealtime()
				// The range check stops the loop once the budget is spent and keeps toInt within
				// range.
				if (remaining !in 1L..10000L) {
					selectedResult = ReportParser.failure("timeout")
					break
				}
				val measuredNativeResult =
					NativeIntegrity.measure(ownApkPath, cancellation, remaining.toInt())
				selectedResult = measuredNativeResult
				// A non-MEASURED result lets the loop move on, so the last attempt's result is the
				// one that survives.
				if (measuredNativeResult.report.status == MeasurementStatus.MEASURED) {
					break
				}
			}
			selectedResult
		}
	coroutineContext.ensureActive()
	val javaReport = measure(appContext).report
	val evidence = Evidence(nativeResult, javaReport)
	coroutineContext.ensureActive()
	// cache is written before latestReport so that a reader of latestReport finds Evidence that
	// matches it in buildClientReportJson.
	IntegrityReporter.cache = evidence
	IntegrityReporter.latestReport = evidence.resolveReport()
	try {
		reportSink(evidence.resolveReport())
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		// Delivery failures are ignored; the report stays cached.
	}
}

// Hashes the installed APK in Java, only accepting the result if the file is unchanged while reading.
private suspend fun measure(appContext: Context): MeasurementResult {
	val context = coroutineContext
	val clock: () -> Long = { SystemClock.elapsedRealtime() }
	val ensureActive: () -> Unit = { context.ensureActive() }
	val guard = ReadGuard()
	// Gives the guard the coroutine's cancellation check.
	guard.ensureActive = ensureActive
	val apkFile = ApkFile(appContext)
	val unavailable = MeasurementResult(ArtifactReport(MeasurementStatus.UNAVAILABLE, "", 0L))
	return try {
		ensureActive()
		val startedAt = clock()
		val stamp = apkFile.readStamp()
		if (stamp == null || !guard.isValid(startedAt)) {
			unavailable
		} else if (stamp.split) {
			MeasurementResult(ArtifactReport(MeasurementStatus.SPLIT_INSTALL, "", 0L))
		} else if (stamp.size !in 1L..268435456L) {
			unavailable
		} else {
			val digest = MessageDigest.getInstance("SHA-256")
			val buffer = ByteArray(65536)
			val path = apkFile.path ?: throw IllegalStateException("apk_unavailable")
			var total = 0L
			val complete =
				FileInputStream(path).use { stream ->
					var reachedEnd = false
					while (guard.isValid(startedAt)) {
						val read = stream.read(buffer)
						// The guard is checked again after each read, so data read after it turns
						// invalid is never hashed.
						if (!guard.isValid(startedAt)) {
							break
						}
						if (read == -1) {
							reachedEnd = true
							break
						}
						// A zero-byte read ends the loop without reaching end of file, so the
						// result counts as incomplete.
						if (read == 0) {
							break
						}
						total += read
						// Reading past the stamped size means the file changed, so the loop stops
						// before those bytes are hashed.
						if (total > stamp.size || total > 268435456L) {
							break
						}
						digest.update(buffer, 0, read)
					}
					reachedEnd
				}
			// All of these must hold: end of file was reached, the byte count equals the stamp's
			// size, a fresh stamp equals the first one on all five fields, and the guard still
			// holds. For example, a 1000-byte stamp with 1200 bytes read gives UNAVAILABLE.
			if (complete && total == stamp.size && apkFile.readStamp() == stamp && guard.isValid(startedAt)) {
				// Each byte becomes two lowercase hex digits, giving a 64-character hash.
				val report = Attestation.buildMeasurement(total, digest.digest().joinToString("") { "%02x".format(it) })
				MeasurementResult(report, CachedReport(stamp, report))
			} else {
				unavailable
			}
		}
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		// Any non-cancellation exception, including a missing path, yields UNAVAILABLE.
		unavailable
	}
}
