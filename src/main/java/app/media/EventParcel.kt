package app.media

import android.os.Bundle

/** One measurement event as it is sent to the measurement service. */
class EventParcel(
    @JvmField val name: String,
    @JvmField val params: Bundle,
    @JvmField val origin: String,
    @JvmField val timeMillis: Long,
)
