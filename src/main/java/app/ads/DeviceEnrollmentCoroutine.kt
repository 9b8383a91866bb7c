/*
 * Enrolls the device with the registry for one artifact report: SessionRegistry establishes (or
 * re-establishes) the registry session for that report, rotating the account key once when the
 * account session is rejected. run() is true when a session stands.
 */
package app.ads

import app.library.ArtifactReport

class DeviceEnrollmentCoroutine(private val report: ArtifactReport) {
    suspend fun run(): Boolean = SessionRegistry.ensureSession(report, true)
}
