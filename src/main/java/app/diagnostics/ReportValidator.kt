/*
 * Checks and trims the values that diagnostic events carry before they are stored or sent.
 */
package app.diagnostics

object ReportValidator {
    private val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val KEY_PATTERN = Regex("[a-z][a-z0-9_]{0,63}")
    private val CLASS_NAME_PATTERN = Regex("[A-Za-z0-9_$.]+")

    /** A Java method name, or a constructor / static initializer name. */
    val MEMBER_NAME_PATTERN = Regex("[A-Za-z_$][A-Za-z0-9_$]*|<init>|<clinit>")

    fun isUuid(value: String): Boolean = UUID_PATTERN.matches(value)

    /** Keeps at most [max] characters of [value]. */
    fun limit(max: Int, value: String): String = if (value.length <= max) value else value.take(max)

    /** A class name of at most [max] characters made of name characters only, else empty. */
    fun sanitize(max: Int, value: String?): String {
        val name = value.orEmpty()
        return if (name.length in 1..max && CLASS_NAME_PATTERN.matches(name)) name else ""
    }

    fun isValid(event: DiagnosticEvent): Boolean =
        isUuid(event.eventId) &&
            event.occurredAt >= 0 &&
            KEY_PATTERN.matches(event.component) &&
            KEY_PATTERN.matches(event.code) &&
            KEY_PATTERN.matches(event.severity) &&
            event.exceptionType.length <= 180 &&
            event.httpStatus in 0..599 &&
            event.count >= 1 &&
            event.frames.size == event.frameLines.size

    /**
     * The throwable's own frames that the frame filter (CallbackDispatcher kind 1) keeps with
     * [isAllowedClass], at most 32 of them.
     */
    fun stackFrames(error: Throwable?, isAllowedClass: (String, String) -> Boolean): List<StackFrame> {
        val filter = CallbackDispatcher(isAllowedClass)
        return error?.stackTrace.orEmpty()
            .mapNotNull { filter(it) as StackFrame? }
            .take(32)
    }

    /**
     * The frames that the frame filter keeps with [isAllowedClass], at most 32, as stackFrames
     * keeps them.
     */
    fun filterFrames(frames: List<StackFrame>, isAllowedClass: (String, String) -> Boolean): List<StackFrame> {
        val filter = CallbackDispatcher(isAllowedClass)
        return frames
            .mapNotNull { filter(StackTraceElement(it.name.substringBefore('#'), it.name.substringAfter('#', ""), null, it.line)) as StackFrame? }
            .take(32)
    }

    private val TRACE_FRAME = Regex("^\\s+at ([A-Za-z0-9_$.]+)\\.([^.(]+)\\((?:[^:)]*:(\\d+))?")

    /** The main thread's frames of an ANR trace, as "class#method" and line (0 when unknown). */
    fun traceFrames(input: java.io.InputStream): List<StackFrame> {
        val frames = mutableListOf<StackFrame>()
        var inMain = false
        input.bufferedReader().forEachLine { line ->
            if (line.startsWith("\"main\"")) inMain = true
            else if (inMain && line.isBlank()) inMain = false
            else if (inMain) TRACE_FRAME.find(line)?.let {
                frames += StackFrame("${it.groupValues[1]}#${it.groupValues[2]}", it.groupValues[3].toIntOrNull() ?: 0)
            }
        }
        return frames
    }
}
