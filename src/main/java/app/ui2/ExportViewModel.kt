/*
 * Holds the export state flow, which starts at Idle. ExportTask writes the mutable flow and
 * eventCounter, while observers read the read-only exportState.
 */
package app.ui2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExportViewModel(application: Application) : AndroidViewModel(application) {
    var eventCounter: Long = 0
    val mutableExportState: MutableStateFlow<TaskState> = MutableStateFlow<TaskState>(Idle.INSTANCE)
    val exportState: StateFlow<TaskState> = mutableExportState.asStateFlow()
}
