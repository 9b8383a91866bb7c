package result

import drm.ErrorInfo

/** A DRM session that failed: [state] is the session state and [error] why it failed. */
class FrameResult(@JvmField val state: Int, @JvmField val error: ErrorInfo)
