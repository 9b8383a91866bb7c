package app.measurement

import android.net.Uri

/** A request to register attribution sources on behalf of an app, by their registration URIs. */
class BadgeDetails(val registrationUris: List<Uri>)
