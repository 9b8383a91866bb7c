package app.update

/** Observable phase of a single update operation. */
data class DownloadState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    /** Bytes of the artifact present so far. */
    val bytes: Long = 0,
    /** Total bytes of the verified artifact being downloaded. */
    val total: Long = 0,
    /** Descriptor version name shown to the user; empty when none is known. */
    val version: String = "",
    /** Reason code for this state; empty otherwise. */
    val reason: String = "",
    /** Set only when a verified artifact becomes install-ready; zero otherwise. */
    val readyToken: Long = 0,
)
