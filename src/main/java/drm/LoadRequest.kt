package drm

/** Who asks for a DRM session: the requests' events go back to it. */
interface LoadRequest
