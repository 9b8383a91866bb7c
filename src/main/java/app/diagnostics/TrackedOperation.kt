/*
 * One traced operation (a download's resolve and transfer, a gallery export, a stream's
 * preparation): begin gives it its diagnostic context, report moves it to a later stage, and fail
 * records a failure through Diagnostics.report under the owner key it was built with. The owner
 * epoch is read when the operation is built; a failure reported after the epoch moved on (the
 * user changed) is not recorded, and onOwnerChanged runs in its place. cancel and finish end the
 * operation, after which nothing more is reported.
 */
package app.diagnostics

class TrackedOperation(
    val ownerKey: String,
    private val ownerEpoch: () -> Any?,
    private val onOwnerChanged: () -> Any?,
) {
    private val startEpoch: Any? = ownerEpoch()

    /** Set by the form DiagnosticEventFactory.buildOperation uses; fail then reports through it. */
    private var reporter: Function3<Any?, Any?, Any?, Any?>? = null

    constructor(ownerKey: String, ownerEpoch: () -> Any?, reporter: Function3<Any?, Any?, Any?, Any?>) : this(ownerKey, ownerEpoch, {}) {
        this.reporter = reporter
    }

    val operationId: String
        get() = event.operationId

    /** begin under the name buildOperation calls. */
    fun attach(context: DiagnosticContext) = begin(context)

    @Volatile
    var event: DiagnosticContext = DiagnosticContext()

    @Volatile
    var active = false

    fun begin(context: DiagnosticContext) {
        event = context
        active = true
    }

    fun report(stage: String) {
        event = event.copy(stage = stage)
    }

    /**
     * Moves the operation to kind's stage and records error under kind's component and code; a
     * failure of a run that is no longer the current one for its key is only a warning.
     */
    fun report(kind: ErrorKind, error: Throwable?, current: Boolean = true) {
        report(kind.stage)
        if (!active) return
        if (ownerEpoch() != startEpoch) {
            active = false
            onOwnerChanged()
            return
        }
        Diagnostics.report(
            kind.component,
            kind.code,
            if (current) Severity.ERROR else Severity.WARNING,
            error,
            forOwnerKey = ownerKey,
            context = event,
        )
    }

    fun fail(reason: FailureReason, error: Throwable? = null, retryable: Boolean) {
        if (!active) return
        if (ownerEpoch() != startEpoch) {
            active = false
            onOwnerChanged()
            return
        }
        reporter?.let { it(reason, error, ownerKey); return }
        // A failure the caller will retry is a warning, whatever its usual severity.
        Diagnostics.report(
            reason.component,
            reason.code,
            if (retryable) Severity.WARNING else reason.severity,
            error,
            forOwnerKey = ownerKey,
            context = event,
        )
    }

    fun cancel() {
        active = false
    }

    fun finish() {
        active = false
    }
}
