/*
 * Adapts one wrapped object to many callback interfaces: each instance holds a single target, and
 * each override casts that target to the type it serves and forwards the call. The constructors
 * choose the target: a caller's object, a private copy of a Bundle, an asynchronous main-looper
 * Handler, or a one-shot CountDownLatch. Instances that wrap a Bundle read message fields, falling
 * back from gcm.n. keys to gcm.notification. keys, and parse integers, flags, JSON arrays,
 * vibration timings, light settings and localized strings from them. Other overrides drive player
 * connection state, radio title, text, artwork and content intent, menu callbacks, request-result
 * listeners, fragment results and window insets.
 * Kinds copying library internals that nothing builds (appcompat menus, fragment results, insets, gms tasks, cast, measurement) are not kept.
 */
package android.support.v4.media.session

import androidx.media3.common.Player
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.ui.PlayerNotificationManager
import com.bumptech.glide.Glide
import android.app.PendingIntent
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Network
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.common.api.Status
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.radio.RadioService
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Arrays
import java.util.MissingFormatArgumentException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import app.playback.PlayerActivityTask
import app.playback.PlayerRunnable
import radio.ArtworkTarget
import radio.RadioSession
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.ads.AdPlaybackListener
import com.garvenix.orgs.R

/**
 * Only the members whose interface matches the runtime type of target can be called on an
 * instance; any other call fails with ClassCastException at its cast.
 */
class h_2 : SubtitleParser, AdPlaybackListener,
    PlayerNotificationManager.MediaDescriptionAdapter, okhttp3.Dns {

    @JvmField
    var target: Any? = null

    constructor(target: Any?) {
        this.target = target
    }

    constructor(bundle: Bundle?) {
        if (bundle == null) {
            throw NullPointerException("data")
        }
        // Stores a copy so that later changes to the caller's bundle do not show through the
        // getters below.
        this.target = Bundle(bundle)
    }

    // 25 creates an asynchronous main-thread handler; any other value a one-shot latch.
    constructor(i: Int) {
        when (i) {
            25 -> {
                val mainLooper = Looper.getMainLooper()
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28 and above the handler comes from Handler.createAsync; older releases reach the
                    // three-argument Handler constructor by reflection and pass true as its last
                    // argument.
                    Handler.createAsync(mainLooper)
                } else {
                    try {
                        Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType)
                            .newInstance(mainLooper, null, true) as Handler
                    } catch (e: IllegalAccessException) {
                        // If that constructor cannot be reached or built, the handler falls back
                        // to the plain one-argument constructor on the main looper.
                        Handler(mainLooper)
                    } catch (e: InstantiationException) {
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // A failure thrown inside the constructor is unwrapped: unchecked
                        // exceptions and errors are rethrown as they are, and a checked cause is
                        // wrapped in RuntimeException.
                        val cause = e.cause
                        if (cause !is RuntimeException) {
                            if (cause !is Error) {
                                throw RuntimeException(cause)
                            }
                            throw cause
                        }
                        throw cause
                    }
                }
                this.target = handler
            }
            else -> this.target = CountDownLatch(1)
        }
    }

    constructor()

    override fun onProgress(i: Int) {
        val activity = target as PlayerActivity
        // The task is posted to the view's message queue, so it runs later on the UI thread; the
        // argument i is not passed on.
        activity.binding.timeElapsedText.post(PlayerActivityTask(activity, 13))
    }

    override fun onPlay() {
        PlayerActivity.setConnected(target as PlayerActivity, true)
    }

    fun k() {
        val pendingRunnables = ViewUtils.pendingRunnables
        val activity = target as PlayerActivity
        // Shows a message from a string resource before marking the activity disconnected; q
        // follows the same path with a different resource.
        activity.toastShort(activity.getString(R.string.h_toast))
        PlayerActivity.setConnected(activity, false)
    }

    override fun onReady() {
    }

    override fun onStop() {
        // Delegates so that onStop and k give the same disconnect handling.
        k()
    }

    override fun getCueReplacementBehavior(): Int {
        val behavior = (target as SubtitleParser).cueReplacementBehavior
        return behavior
    }

    override fun parseToLegacySubtitle(data: ByteArray, start: Int, length: Int): Subtitle {
        // The interface's default collects every cue that parse below hands on.
        val subtitle = super.parseToLegacySubtitle(data, start, length)
        return subtitle
    }

    override fun parse(data: ByteArray, offset: Int, length: Int, options: SubtitleParser.OutputOptions, output: Consumer<CuesWithTiming>) {
        (target as SubtitleParser).parse(data, offset, length, options, output)
    }

    override fun onEnded() {
        val pendingRunnables = ViewUtils.pendingRunnables
        val activity = target as PlayerActivity
        activity.toastShort(activity.getString(R.string.h_toast_2))
        PlayerActivity.setConnected(activity, false)
    }

    override fun onSeek(first: Int, second: Int) {
        val activity = target as PlayerActivity
        activity.binding.timeElapsedText.post(
            PlayerRunnable(
                activity,
                first,
                second,
                1
            )
        )
    }

    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        val channel = RadioSession.channel
        // A channel with no image is treated as an empty string, so it goes through the
        // placeholder check and not a null path.
        var image: String? = channel?.image
        if (image == null) {
            image = ""
        }
        val isPlaceholder = MediaUtils.isPlaceholderUrl(image)
        val context: Context = target as RadioService
        if (isPlaceholder) {
            // Placeholder images return the bundled artwork at once, with no load.
            return RadioSession.getArtwork(context)
        }
        val url = ServerConfigManager.resolveUrl(image)
        if (url.isBlank()) {
            return RadioSession.getArtwork(context)
        }
        try {
            // Starts an asynchronous Glide load whose result reaches the caller through
            // ArtworkTarget and callback; the null returned below means the bitmap arrives later.
            val request = Glide.with(context.applicationContext)
                .asBitmap().load(url)
            val artworkTarget = ArtworkTarget(callback, 0, context)
            request.into(artworkTarget)
        } catch (e: Throwable) {
            // A failure while starting the load goes to com.bumptech.glide.d_2.n and the method
            // still returns null, so no artwork is shown for that call.
            Result.failure<Unit>(e)
        }
        return null
    }

    override fun getCurrentContentTitle(player: Player): CharSequence {
        val channel = RadioSession.channel
        val context: Context = target as RadioService
        var title: String?
        if (channel != null) {
            title = channel.title
            if (title != null) {
                if (title.isBlank()) {
                    title = context.getString(2131886325)
                }
                return title
            }
        }
        title = context.getString(2131886325)
        return title
    }

    override fun getCurrentContentText(player: Player): CharSequence {
        val channel = RadioSession.channel
        var description: String?
        if (channel != null) {
            description = channel.description
            if (description != null) {
                if (description.isBlank()) {
                    // Clearing the description here sends it to the default string, which comes
                    // from a different resource than the default title.
                    description = null
                }
                if (description != null) {
                    return description
                }
            }
        }
        description = (target as RadioService).getString(2131887317)
        return description
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {

        val context = target as RadioService
        return RadioSession.buildContentIntent(context)
    }

    // Falls back to the "gcm.notification." form of a "gcm.n." key.
    fun getBundleString(key: String): String? {
        var lookupKey = key
        val bundle: BaseBundle = target as Bundle
        // Example: for "gcm.n.title", when only "gcm.notification.title" is present, that key is
        // read; when neither is present, the original key is read and getString gives null.
        if (!bundle.containsKey(lookupKey) && lookupKey.startsWith("gcm.n.")) {
            val legacyKey = if (!lookupKey.startsWith("gcm.n.")) {
                lookupKey
            } else {
                lookupKey.replace("gcm.n.", "gcm.notification.")
            }
            if (bundle.containsKey(legacyKey)) {
                lookupKey = legacyKey
            }
        }
        return bundle.getString(lookupKey)
    }

    // region Helpers
    fun getIntegerValue(key: String): Int? {
        val value = getBundleString(key)
        return if (!TextUtils.isEmpty(value)) {
            try {
                // Non-numeric text such as "abc" throws NumberFormatException and yields null; a
                // missing or empty value yields null without parsing.
                value.toString().toInt()
            } catch (e: NumberFormatException) {
                logUnknownKey(key)
                null
            }
        } else {
            null
        }
    }

    fun getBooleanValue(key: String): Boolean {
        val value = getBundleString(key)
        // True for "1" or any casing of "true"; a missing value becomes the text "null", which is
        // false.
        return "1" == value || value.toString().toBoolean()
    }

    fun getJsonArray(key: String): JSONArray? {
        val array: JSONArray?
        val value = getBundleString(key)
        if (!TextUtils.isEmpty(value)) {
            array = try {
                // Text that is not a JSON array is reported to logUnknownKey and gives null
                // instead of throwing.
                JSONArray(value)
            } catch (e: JSONException) {
                logUnknownKey(key)
                null
            }
            return array
        }
        return null
    }

    fun getVibrateTimings(): LongArray? {
        val array = getJsonArray("gcm.n.vibrate_timings") ?: return null
        return try {
            // At least two entries are needed; "[0,200]" gives {0, 200}, while "[500]" or "[]"
            // give null. Entries that are not numbers become 0 through optLong.
            if (array.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            }
            val length = array.length()
            val timings = LongArray(length)
            for (i in 0 until length) {
                timings[i] = array.optLong(i)
            }
            timings
        } catch (e: JSONException) {
            array.toString()
            null
        } catch (e: NumberFormatException) {
            array.toString()
            null
        }
    }

    fun getLightSettings(): IntArray? {
        val array = getJsonArray("gcm.n.light_settings") ?: return null
        val settings = IntArray(3)
        return try {
            // Exactly three entries are needed, for example ["#FF0000", 100, 200], which gives the
            // parsed colour, 100 and 200.
            if (array.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            val colorString = array.optString(0)
            // Text that Color.parseColor cannot read throws IllegalArgumentException, which is
            // caught below and gives null, as does the value compared on the next line.
            val colorValue = Color.parseColor(colorString)
            if (colorValue == -16777216) {
                throw IllegalArgumentException("Transparent color is invalid")
            }
            settings[0] = colorValue
            settings[1] = array.optInt(1)
            settings[2] = array.optInt(2)
            settings
        } catch (e: JSONException) {
            array.toString()
            null
        } catch (e: IllegalArgumentException) {
            array.toString()
            e.message
            null
        }
    }

    fun getLocalizationKey(key: String): String? =
        getBundleString("${key}_loc_key")

    fun getLocalizedArgs(key: String): Array<String?>? {
        val array = getJsonArray("${key}_loc_args") ?: return null
        val length = array.length()
        val args = arrayOfNulls<String>(length)
        for (i in 0 until length) {
            // optString turns each entry, numbers included, into text, so args has the same length
            // as the array.
            args[i] = array.optString(i)
        }
        return args
    }

    fun getLocalizedString(resources: Resources, packageName: String, key: String): String? {
        val s = getBundleString(key)
        // A direct value always wins over the localized resource.
        if (!TextUtils.isEmpty(s)) {
            return s
        }
        val localizationKey = getLocalizationKey(key)
        if (TextUtils.isEmpty(localizationKey)) {
            return null
        }
        // The _loc_key value is taken as a string resource name in the given package; 0 means no
        // such resource.
        val identifier = resources.getIdentifier(localizationKey, "string", packageName)
        if (identifier == 0) {
            logUnknownKey("${key}_loc_key")
            return null
        }
        // Without _loc_args the resource text is returned as is, with no formatting.
        val localizedArgs = getLocalizedArgs(key) ?: return resources.getString(identifier)
        return try {
            resources.getString(identifier, *localizedArgs)
        } catch (e: MissingFormatArgumentException) {
            // A format needing more arguments than given throws MissingFormatArgumentException,
            // and the method gives null.
            logUnknownKey(key)
            Arrays.toString(localizedArgs)
            null
        }
    }
    // endregion

    fun filterExtras(): Bundle {
        val bundle = target as Bundle
        // Keys are read from the original while removing from the copy, so the set being iterated
        // never changes; only "from" and google.c.a. keys remain.
        val bundle2 = Bundle(bundle)
        for (str in bundle.keySet()) {
            if (!str.startsWith("google.c.a.") && str != "from") {
                bundle2.remove(str)
            }
        }
        return bundle2
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Names are resolved through this Network; an UnknownHostException reaches the caller
        // unchanged.
        val addresses = (target as Network).getAllByName(hostname)
        return addresses.toList()
    }

    override fun onBuffer() {
    }

    companion object {
        @JvmStatic
        fun hasEmergencyFlag(bundle: Bundle): Boolean {
            // Either key form counts, and only the exact text "1" sets the flag.
            val isEmergency = "1" == bundle.getString("gcm.n.e") ||
                    "1" == bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
            return isEmergency
        }

        @JvmStatic
        fun logUnknownKey(key: String) {
            // Only keys with the six-character gcm.n. prefix reach the cut, so substring(6) always
            // stays within the string.
            if (key.startsWith("gcm.n.")) {
                key.substring(6)
            }
        }
    }
}
