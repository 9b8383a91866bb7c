/*
 * Holds a session value with its owner, expiry, clock readings, artifact report and optional
 * attested alias.
 */
package app.ads

import app.library.ArtifactReport

internal data class Session(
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
