package dashmanifest

/** Where one media segment lies: its address and, within it, the byte range. */
class SegmentUri(
    @JvmField val url: String,
    @JvmField val start: Long,
    @JvmField val length: Long,
)
