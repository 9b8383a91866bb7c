/*
 * Immutable ban record with presentation, deadline and observed version code.
 */
package app.library

data class BanState(
	val reason: String,
	val message:
	String,
	val registry:
	Boolean,
	val variant:
	Boolean,
	val presentation: GuardPresentation,
	val deadline: GuardDeadline,
	val observedVersionCode: Int,
)
