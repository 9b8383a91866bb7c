package com.garvenix.orgs.data.model

/** تذكرة دعم واحدة. thread = محادثة التذكرة. */
data class UserReport(
    val id: Int = 0,
    val status: String = "",
    val status_label: String = "",
    val type: String = "",
    val work: String = "",
    val work_id: String = "",
    val post_id: String = "",
    val text: String = "",
    val created: String = "",
    val last: String = "",
    val last_sender: String = "",
    val unread: Int = 0,
    val resolution_note: String = "",
    val thread: List<ReportMessage> = emptyList()   // محادثة التذكرة
) {
    /**
     * Zero or negative counts mean nothing unread.
     */
    val hasUnread: Boolean get() = unread > 0
    /**
     * Case-insensitive, so "Closed" counts; any other status, including empty, is open.
     */
    fun isClosed(): Boolean = status.equals("closed", true)
}
