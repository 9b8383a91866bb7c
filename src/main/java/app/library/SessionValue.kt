/*
 * What SessionStore.decryptSessionKey made of a stored session cipher: the key itself (Opened), or
 * why there is none: nothing stored, stored bytes that can't be a ciphertext, no keystore key to
 * open them, or a keystore that failed.
 */
package app.library

sealed class SessionValue

object NoSession : SessionValue()

object CorruptSession : SessionValue()

object MissingSessionKey : SessionValue()

object UnavailableSessionKey : SessionValue()
