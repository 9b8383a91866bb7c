package app.net.request

/** The home page's pending load ticket: its id while one is outstanding, and whether it was used. */
class TicketManager {
    @JvmField var pending: Int? = null
    @JvmField var consumed = false

    fun isActive(): Boolean = pending != null && !consumed

    /** The name the home's delayed reload (refreshAfterDelay) asks it by. */
    fun isBusy(): Boolean = isActive()
}
