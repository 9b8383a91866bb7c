/*
 * Runs DeviceEnrollmentCoroutine with the given report on the IO dispatcher and returns its
 * result.
 */
package app.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.library.ArtifactReport

class AdSyncCoroutine(private val report: ArtifactReport) {
  suspend fun run() = withContext(Dispatchers.IO) {
    DeviceEnrollmentCoroutine(report = report).run()
  }
}
