/*
 * The views of a layout built without a generated binding, filled in by the code that inflates
 * it: the in-app message dialog (title, message, image, hint, close and action views) and a
 * native ad's view (the ad view and its headline, body, icon, media and call-to-action views).
 * Each user fills and reads only its own fields and casts them to the view types it put in.
 */
package app.binding

class ChannelBinding {
    // In-app message dialog.
    @JvmField var titleView: Any? = null
    @JvmField var messageView: Any? = null
    @JvmField var imageView: Any? = null
    @JvmField var hintView: Any? = null
    @JvmField var closeView: Any? = null
    @JvmField var actionButton: Any? = null

    // Native ad.
    @JvmField var adView: Any? = null
    @JvmField var headlineView: Any? = null
    @JvmField var bodyView: Any? = null
    @JvmField var iconView: Any? = null
    @JvmField var mediaView: Any? = null
    @JvmField var callToActionView: Any? = null
}
