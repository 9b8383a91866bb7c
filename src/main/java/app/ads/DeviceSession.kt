/*
 * A registry session as SessionRegistry holds, seals and restores it: the session value, the
 * session generation and token hash it belongs to, the API origin, its elapsed-realtime expiry,
 * the server time with the elapsed time it was read at, the artifact report it was made for and
 * the attested key alias, if any.
 */
package app.ads

import app.library.ArtifactReport

data class DeviceSession(
    val value: String,
    val owner: Long,
    val authHash: String,
    val origin: String,
    val expiresAt: Long,
    val serverTimeMillis: Long,
    val clockElapsed: Long,
    val observation: ArtifactReport,
    val attestedAlias: String?,
)
