/*
 * Adapts one wrapped object to many callback interfaces: each instance holds a single target, and
 * each override casts that target to the type it serves and forwards the call. The constructors
 * choose the target: a caller's object, a private copy of a Bundle, an asynchronous main-looper
 * Handler, or a one-shot CountDownLatch. Instances that wrap a Bundle read message fields, falling
 * back from gcm.n. keys to gcm.notification. keys, and parse integers, flags, JSON arrays,
 * vibration timings, light settings and localized strings from them. Other overrides drive player
 * connection state, radio title, text, artwork and content intent, menu callbacks, request-result
 * listeners, fragment results and window insets.
 */
package android.support.v4.media.session

import androidx.media3.common.Player
import androidx.media3.ui.PlayerNotificationManager
import com.bumptech.glide.Glide
import P1.w_2
import V.x0_2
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
import t0.H_2
import t0.K_2
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.ads.G0_2
import app.ads.y0_2
import x5.N_2
import x5.O_2

/**
 * Only the members whose interface matches the runtime type of target can be called on an
 * instance; any other call fails with ClassCastException at its cast.
 */
class h_2 : e4.n_2, c4.a_2, e1.t_2, j4.m_2, e5.h_2, D1.m_2, G0_2, S4.e_2, S4.d_2, S4.b_2, w_2,
    p.w_2, V7.l_2, p.j_2, q.l_2, n3.b_2, V.q_2, g.b_2, PlayerNotificationManager.MediaDescriptionAdapter, okhttp3.Dns {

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
                    // On API 28 and above the handler comes from K.a_2.a; older releases reach the
                    // three-argument Handler constructor by reflection and pass true as its last
                    // argument.
                    K.a_2.a(mainLooper)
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

    override fun l(i: Int) {
        val activity = target as PlayerActivity
        // The task is posted to the view's message queue, so it runs later on the UI thread; the
        // argument i is not passed on.
        activity.binding.timeElapsedText.post(PlayerActivityTask(activity, 13))
    }

    override fun e() {
        PlayerActivity.setConnected(target as PlayerActivity, true)
    }

    override fun k() {
        val pendingRunnables = ViewUtils.pendingRunnables
        val activity = target as PlayerActivity
        // Shows a message from a string resource before marking the activity disconnected; q
        // follows the same path with a different resource.
        activity.toastShort(activity.getString(2131886147))
        PlayerActivity.setConnected(activity, false)
    }

    override fun c() {
    }

    override fun z() {
        // Delegates so that z and k give the same disconnect handling.
        k()
    }

    override fun u(): Int {
        val behavior = (target as D1.m_2).u()
        return behavior
    }

    override fun A(start: Int, length: Int, data: ByteArray): D1.d_2 {
        // The start argument is not passed on; only data and length reach B.a_2.a.
        val subtitle = B.a_2.a(this, data, length)
        return subtitle
    }

    // Fits the bitmap into a 16:9 frame, centred vertically.
    override fun B(bitmap: Bitmap?) {
        val logger = c4.i_2.v
        var framed: Bitmap? = null
        if (bitmap != null) {
            val width = bitmap.width
            val frameWidth = width.toFloat()
            val height = bitmap.height
            // Worked example: a 1000x400 bitmap gives frameHeight (9*1000/16 + 0.5) = 563 and top
            // (563-400)/2 = 81.5, so the image sits between 81.5 and 481.5. A 100x100 bitmap gives
            // frameHeight 56 and top -22, so its top and bottom are cropped.
            val frameHeight = (9.0f * frameWidth / 16.0f + 0.5f).toInt()
            val top = (frameHeight - height) / 2.0f
            val destination = RectF(0.0f, top, frameWidth, height + top)
            val config = bitmap.config
            // A bitmap with no config is redrawn as ARGB_8888; a null input skips drawing and
            // passes null on to f.
            framed = Bitmap.createBitmap(width, frameHeight, config ?: Bitmap.Config.ARGB_8888)
            Canvas(framed).drawBitmap(bitmap, null, destination, null)
        }
        (target as c4.i_2).f(framed, 0)
    }

    override fun a(menu: p.l_2?, allMenusAreClosing: Boolean) {
        (target as j.y_2).n(menu)
    }

    override fun r(data: ByteArray, offset: Int, length: Int, options: D1.l_2, output: H0.d_2) {
        (target as D1.m_2).r(data, offset, length, options, W7.a_2(18, output))
    }

    override fun q() {
        val pendingRunnables = ViewUtils.pendingRunnables
        val activity = target as PlayerActivity
        activity.toastShort(activity.getString(2131886148))
        PlayerActivity.setConnected(activity, false)
    }

    override fun O(exception: Exception) {
        (target as CountDownLatch).countDown()
    }

    override fun x(menu: p.l_2?, item: MenuItem?): Boolean {
        // The listener is expected to be another h_2 wrapping a Toolbar; the first provider whose
        // a.p() returns true ends the search with true.
        val listener = (target as ActionMenuView).j0

        if (listener != null) {
            val providers = ((listener as h_2).target as Toolbar).q0.K as CopyOnWriteArrayList<*>
            // A CopyOnWriteArrayList iterator walks a snapshot, so providers added or removed
            // during the loop do not break it.
            val iterator = providers.iterator()
            while (iterator.hasNext()) {
                if ((iterator.next() as H_2).a.p()) {
                    return true
                }
            }
            return false
        }

        return false
    }

    override fun o(first: Int, second: Int) {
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

    fun updateCallbackState(generation: Long, player: Any) {
        var pendingPlayer = target as y0_2?
        if (pendingPlayer != null) {
            // The flag is set only when the stored entry refers to this very player object and its
            // generation matches; stored generation 3 with a call for generation 2 changes
            // nothing.
            if (pendingPlayer.a !== player || pendingPlayer.b != generation) {
                pendingPlayer = null
            }
            if (pendingPlayer != null) {
                pendingPlayer.c = true
            }
        }
    }

    override fun s(menu: p.l_2?) {
        val callback = (target as ActionMenuView).e0
        // With no e0 callback on the menu view the call is dropped.
        if (callback != null) {
            callback.s(menu)
        }
    }

    override fun m() {
        (target as e1.i_2).H0(0, 1)
    }

    override fun g() {
        val component = target as e1.i_2
        // Both calls receive z1, and C1 is set only after both of them return.
        H0.a_2.l(component.z1)
        component.o1.u(component.z1)
        component.C1 = true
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
            com.bumptech.glide.d_2.n(e)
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

    override fun t(
        tag: String,
        requestId: Long,
        statusCode: Int,
        payload: e4.l_2?,
        startTime: Long,
        endTime: Long
    ) {
        val snapshot = target as b4.o_2
        try {
            // The result is set before listeners run; if it was set already, the
            // IllegalStateException is logged and the listeners are still notified.
            val status = Status(statusCode, null, null, null)
            val hasPayload = payload is e4.l_2
            snapshot.P(b4.m_2(status, 2))
        } catch (e: IllegalStateException) {
            val logger = b4.i_2.k
            Log.e(logger.a, logger.d("Result already set when calling onRequestCompleted", *arrayOf<Any>()), e)
        }
        val requestEntries = snapshot.r.i as CopyOnWriteArrayList<*>
        val iterator = requestEntries.iterator()
        while (iterator.hasNext()) {
            (iterator.next() as b4.h_2).f(tag, requestId, statusCode, startTime, endTime)
        }
    }

    override fun f(requestId: Long, startTime: Long, endTime: Long, tag: String) {
        val snapshot2 = target as b4.o_2
        try {
            // Replacement always reports the fixed status 2103, both in the result and to every
            // listener.
            val status2 = Status(2103, null, null, null)
            snapshot2.P(b4.m_2(status2, 1))
        } catch (e: IllegalStateException) {
            val logger = b4.i_2.k
            Log.e(logger.a, logger.d("Result already set when calling onRequestReplaced", *arrayOf<Any>()), e)
        }
        val values = snapshot2.r.i as CopyOnWriteArrayList<*>
        val iterator2 = values.iterator()
        while (iterator2.hasNext()) {
            (iterator2.next() as b4.h_2).f(tag, requestId, 2103, startTime, endTime)
        }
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

    override fun get(): Any {
        val packageName = ((target as I4.c_2).H as Context).packageName
        if (packageName == null) {
            // A null package name is turned into an exception, so callers of get never receive
            // null.
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return packageName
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

    fun createMapWrapper(): O_2 {
        val map = (target as x5.n_2).f()
        val nested = N_2()
        // The wrapper is built around the map from f(), and its M gets a new, empty N_2.
        val wrapper = O_2(map)
        wrapper.M = nested
        return wrapper
    }

    override fun p() {
        (target as CountDownLatch).countDown()
    }

    override fun v(data: Any?) {
        (target as CountDownLatch).countDown()
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Names are resolved through this Network; an UnknownHostException reaches the caller
        // unchanged.
        val addresses = (target as Network).getAllByName(hostname)
        return addresses.toList()
    }

    override fun y(menu: p.l_2): Boolean {
        val callback = (target as j.y_2).S.callback
        // The menu-opened callback is optional, but the method returns true either way.
        callback?.onMenuOpened(108, menu)
        return true
    }

    override fun w() {
    }

    override fun I(client: Any?, taskSource: Any?) {
        val remoteClient = client as e4.t_2
        val completionSource = taskSource as S4.h_2
        // The result callback carries the completion source, so the remote reply can complete the
        // caller's task.
        val resultCallback = e4.r_2(
            0,
            completionSource
        )
        val service = remoteClient.u() as e4.i_2
        val parcel = service.v2().apply {
            // The callback is written before the string array, and the receiver must read them in
            // that order; target must be a string array or null.
            com.google.android.gms.internal.cast.s_2.d(this, resultCallback)
            writeStringArray(target as Array<String>?)
        }
        service.a5(parcel, 5)
    }

    override fun j(result: Any?) {
        val activityResult = result as g.a_2
        val fragmentManager = target as t0.O_2
        // pollLast takes the most recent launch record, so results must come back in reverse order
        // of launch.
        val launchInfo = fragmentManager.F.pollLast() as K_2?
        if (launchInfo != null) {
            val who = launchInfo.H
            val fragment = fragmentManager.c.g(who)
            // If no fragment with that id exists any longer, the result is dropped.
            if (fragment != null) {
                val resultCode = activityResult.H
                fragment.C(launchInfo.I, resultCode, activityResult.I)
            }
        }
    }

    override fun i(view: View?, windowInsets: x0_2): x0_2 {
        val left = windowInsets.a()
        val insetsHolder = target as s5.g_2
        // Copies three inset values into the holder before f() runs, so f sees all of them
        // updated.
        insetsHolder.m = left
        insetsHolder.n = windowInsets.b()
        insetsHolder.o = windowInsets.c()
        insetsHolder.f()
        // The insets are returned unchanged, so the views after this one receive them too.
        return windowInsets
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
