/*
 * Wraps the native library's JNI entry points so callers get a nullable value or a failure result
 * instead of an exception. Every public method first checks libraryLoaded, which is computed once
 * when the object initializes. measure hands the native side a cancellation object it can poll,
 * and turns the native string reply into a Result through ReportParser.
 */
package com.garvenix.orgs.data

import app.library.ReportParser
import app.library.Result

// Bridge to the native `sd_integrity` library. A missing library or a failing JNI
// call degrades to a neutral answer (null or a failure result) instead of throwing.
object NativeIntegrity {

    // Native signal bits, or null when the library is missing or reports an error.
    @JvmStatic
    fun getSignals(): Int? {
        if (!libraryLoaded) return null
        // Negative native values count as errors and become null, so 0 is still a valid set of
        // bits; any Throwable from the call also gives null.
        return runCatching { nativeSignals() }.getOrNull()?.takeIf { it >= 0 }
    }

    // Measures a file natively within the given deadline; every failure becomes a failure result.
    @JvmStatic
    fun measure(path: String, cancellation: NativeMeasurementCancellation, limit: Int): Result {
        if (!libraryLoaded) return ReportParser.failure(ERROR_NOT_LOADED)
        // The deadline must lie in 1..10000 ms, so 0 or 10001 returns the deadline failure without
        // entering native code.
        if (limit !in 1..MAX_MEASURE_DEADLINE_MS) return ReportParser.failure(ERROR_DEADLINE)
        // Any Exception from the call or from parsing maps to jni_failed, a LinkageError such as
        // UnsatisfiedLinkError maps to jni_unavailable, and other Errors are rethrown.
        return runCatching { ReportParser.parseResult(nativeMeasure(path, cancellation, limit)) }.getOrElse { e ->
            when (e) {
                is Exception -> ReportParser.failure(ERROR_JNI_FAILED)
                is LinkageError -> ReportParser.failure(ERROR_UNAVAILABLE)
                else -> throw e
            }
        }
    }

    // Path of the installed APK as reported natively, or null when it is missing,
    // too long or not an .apk file.
    @JvmStatic
    fun getOwnApkPath(): String? {
        if (!libraryLoaded) return null
        val path = try {
            nativeOwnApkPath()
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        }
        // An empty string fails the lower bound of 1, so it yields null just as a missing path
        // does.
        return path?.takeIf { it.length in 1..4096 && it.endsWith(".apk") }
    }

    @JvmStatic
    private external fun nativeSignals(): Int
    @JvmStatic
    private external fun nativeStamp(path: String): LongArray?
    @JvmStatic
    private external fun nativeMeasure(
        path: String,
        cancellation: NativeMeasurementCancellation,
        deadlineMs: Int,
    ): String
    @JvmStatic
    private external fun nativeOpen(path: String): Int
    @JvmStatic
    private external fun nativeOwnApkPath(): String?

    private const val ERROR_NOT_LOADED = "not_loaded"
    private const val ERROR_DEADLINE = "deadline"
    private const val ERROR_JNI_FAILED = "jni_failed"
    private const val ERROR_UNAVAILABLE = "jni_unavailable"
    private const val MAX_MEASURE_DEADLINE_MS = 10_000

    @JvmField
    val libraryLoaded: Boolean = runCatching { System.loadLibrary("sd_integrity") }.isSuccess

}
