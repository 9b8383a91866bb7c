/*
 * Holds the latest APK measurement shared with the measurement task and turns reports into JSON.
 * latestReport stays PENDING until the task writes to it.
 */
package app.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

object IntegrityReporter {
	val initialized =
		AtomicBoolean(false)
	@Volatile
	internal var latestReport =
		ArtifactReport(MeasurementStatus.PENDING, "", 0L)
	@Volatile
	internal var cache: Evidence? = null
	/**
	 * With SupervisorJob, one failing child does not cancel the scope's other work.
	 */
	val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

	fun getLatestReport(): ArtifactReport = latestReport

	fun toJson(value: ArtifactReport): JSONObject =
		JSONObject().put("version", 1).put("status", value.status.wireName).put(
			"sha256",
			value.sha256,
		).put("bytes", value.bytes)

	fun buildClientReportJson(value: ArtifactReport): JSONObject? {
		// Returns null when nothing is cached or the cache resolves to a different report, such as
		// one from an earlier run.
		val evidence = cache?.takeIf { it.resolveReport() == value } ?: return null
		val nativeMeasured = evidence.nativeResult.report.status == MeasurementStatus.MEASURED
		val javaMeasured = evidence.javaReport.status == MeasurementStatus.MEASURED
		return JSONObject()
			.put("version", 1)
			.put("source", "client_reported")
			.put("reader_revision", 2)
			.put(
				"selected_method",
				when {
					evidence.resolveReport().status != MeasurementStatus.MEASURED -> "unavailable"
					// Native takes priority when both methods measured.
					nativeMeasured -> "raw_fd_sha256_v2"
					javaMeasured -> "java_fallback"
					else -> "unavailable"
				},
			)
			.put(
				"comparison",
				when {
					// split_install is checked first, and "same" needs the whole native and Java
					// reports to be equal.
					evidence.javaReport.status == MeasurementStatus.SPLIT_INSTALL -> "split_install"
					!nativeMeasured || !javaMeasured -> "unavailable"
					evidence.nativeResult.report == evidence.javaReport -> "same"
					else -> "different"
				},
			)
			.put("native", toJson(evidence.nativeResult.report))
			.put("native_reason", evidence.nativeResult.reason)
			.put("java", toJson(evidence.javaReport))
	}
}
