package app.flags

import java.io.Serializable

/** Told of an install step's result code, with its data, and of the source being ready. */
interface ValueSource {
    fun logInstallResult(resultCode: Int, data: Serializable?)
    fun onReady()
}
