package app.measurement

import android.net.Uri

/** A request to register web triggers, each by its registration URI. */
class AdCache(val triggerRegistrations: List<Uri>, val destination: Uri)
