package app.measurement

import android.net.Uri

/** A request to register web attribution sources, each by its registration URI. */
class Ad(val sourceRegistrations: List<Uri>, val topOriginUri: Uri)
