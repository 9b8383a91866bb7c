package app.panel

import ads.client.Transport

/**
 * A time-bounded playback lease as NativeCatalogueCodec.parseLease reads it: refresh after
 * [refreshDelaySeconds], the refreshes made so far, the expiry (ms) and the lease's transport.
 */
class DevicePlaybackLease(
    val refreshDelaySeconds: Int,
    val refreshCount: Int,
    val expiresAtMs: Long,
    val transport: Transport,
)
