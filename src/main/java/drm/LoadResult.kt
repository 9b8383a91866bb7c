package drm

/** A DRM session acquired ahead of use; [NONE] when nothing was acquired. */
interface LoadResult {
    companion object {
        @JvmField
        val NONE: LoadResult = object : LoadResult {}
    }
}
