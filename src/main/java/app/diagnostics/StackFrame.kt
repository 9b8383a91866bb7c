/*
 * One kept stack frame: "class#method" and its line number (0 when unknown).
 */
package app.diagnostics

data class StackFrame(
    val name: String,
    val line: Int,
)
