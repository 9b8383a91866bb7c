package drm

/** The cause under a DRM error: the content's scheme is not supported. */
class ErrorDetail : Exception("Unsupported DRM scheme")
