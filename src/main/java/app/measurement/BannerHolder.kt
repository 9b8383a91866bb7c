package app.measurement

import android.net.Uri
import android.view.InputEvent

/** A request to register attribution sources: each URI is registered for the same input event. */
class BannerHolder(
    val registrationUris: List<Uri>,
    val inputEvent: InputEvent,
)
