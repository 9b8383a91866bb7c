package drm

/** A DRM session error with the player's error code (for example 6001, DRM scheme unsupported). */
class ErrorInfo(@JvmField val errorCode: Int, cause: Throwable) : Exception(cause)
