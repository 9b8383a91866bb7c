/*
 * Parses a five-field, pipe-delimited native result into a Result. Any malformed or inconsistent
 * payload becomes an UNAVAILABLE report with reason invalid_result.
 */
package app.library

object ReportParser {
    fun parseResult(payload: String?): Result {
        if (payload == null || payload.length > 256) return failure("invalid_result")
        val fields = payload.split('|')
        if (fields.size != 5 || fields[0] != "2") return failure("invalid_result")
        // The count must convert back to exactly the same text, so a value such as 007 is
        // rejected.
        val byteCount = fields[3].toLongOrNull()?.takeIf { it.toString() == fields[3] } ?: return failure("invalid_result")
        // A reason must be 1 to 48 lowercase letters or underscores.
        val reason = fields[4].takeIf { value -> value.isNotEmpty() && value.length <= 48 && value.all { it in 'a'..'z' || it == '_' } } ?: return failure("invalid_result")
        return when {
            fields[1] == "measured" && reason == "ok" -> {
                val report = Attestation.buildMeasurement(byteCount, fields[2])
                if (report.status == MeasurementStatus.MEASURED) Result(report, reason) else failure("invalid_result")
            }
            // For example, 2|unavailable||0|timeout gives a failure with reason timeout. An
            // unknown reason gives invalid_result instead.
            fields[1] == "unavailable" && fields[2].isEmpty() && byteCount == 0L && reason in failureReasons -> failure(reason)
            else -> failure("invalid_result")
        }
    }

    fun failure(reason: String): Result {
        return Result(ArtifactReport(MeasurementStatus.UNAVAILABLE, "", 0L), reason)
    }

    val failureReasons = setOf(
        "invalid_path", "invalid_budget", "cancellation_unavailable", "clock_unavailable", "cancelled", "timeout",
        "open_failed", "stat_failed", "not_regular", "size_limit", "path_mismatch", "read_failed", "size_changed", "file_changed",
    )
}
