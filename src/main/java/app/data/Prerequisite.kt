/*
 * Holds a prerequisite's id together with an optional, possibly null, name.
 */
package app.data

class Prerequisite(
    val name: String?,
    val prerequisiteId: String
)
