/*
 * Runs one export on the IO dispatcher, always deletes the output file afterwards and reports the
 * outcome to the view model as a Finished state carrying a new counter value.
 */
package app.ui2

import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportTask(
    private val model: ExportViewModel,
    private val sourceUri: Uri,
    private val outputFile: File,
) {
    suspend fun run() {
        var success = true
        try {
            withContext(Dispatchers.IO) { UriFileExporter(model, sourceUri, outputFile).run() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled export posts no Finished state, although
            // the file is still deleted.
            throw e
        } catch (e: Exception) {
            success = false
        } finally {
            // The file is removed whatever the outcome.
            outputFile.delete()
        }
        model.mutableExportState.value = Finished(++model.eventCounter, success)
    }
}
