/*
 * Immutable holder for the companion feature settings; as a data class it supports equality and
 * copy.
 */
package app.companion

data class Config(val available: Boolean, val name: String, val drawer: Boolean, val home: Boolean,
    val removed: Boolean, val after: String, val motion: Boolean, val references: Boolean,
    val homeTitle: String, val homeSubtitle: String, val homeEyebrow: String,
    val motionStyle: String)
