package app.panel

import java.util.concurrent.CancellationException

/** Cancels a stream's job when the active network no longer matches the one it subscribed on. */
class NetworkChangedException : CancellationException("network changed")
