package app.download

import java.io.File

/** One downloaded part with its optional key file and IV. */
data class EncryptedPart(
    val file: File,
    val key: File?,
    val iv: ByteArray?,
)
