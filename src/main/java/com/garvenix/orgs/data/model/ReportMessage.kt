/*
 * One message in a report thread; isAdmin is a case-sensitive substring test on sender.
 */
package com.garvenix.orgs.data.model

data class ReportMessage(
    val id: Int = 0,
    val sender: String = "",
    val body: String = "",
    val created: String = ""
) {
    val isAdmin: Boolean get() = sender.contains("admin")
}
