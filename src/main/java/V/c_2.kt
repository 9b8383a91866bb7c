package V

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.internal.ads.uA
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garvenix.orgs.ui.player.PlayerActivity
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.Socket
import java.util.ConcurrentModificationException
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Shared callback implementation: [H] selects the behaviour and [I] holds its target. */
open class c_2 : d_2, X1.b_2, j4.m_2, Z.f_2, Z1.y0_2, q_2, a1.c_2, S4.e_2, a5.a_2, c4.a_2, c1.g_2, D1.k,
    a4.h_2, n6.m_2, q.C0_2 {
    @JvmField
    val H: Int

    /**
     * The target object; its runtime type depends on the constructor used and must match what the
     * called method casts it to.
     */
    @JvmField
    var I: Any? = null

    constructor(kind: Int, value: Any?) {
        H = kind
        I = value
    }

    override fun A(activity: a4.f_2, sessionId: String) {
        // no-op
    }

    override fun B(bitmap: Bitmap) {
        (I as c4.i_2).f(bitmap, 3)
    }

    /**
     * Cancels everything pending, finds the callback's position in O by identity, and schedules a
     * task for the entry after it, or null when there is none, 200 ms later. For example, with
     * three entries a match at index 1 yields O[2], while a match at index 2 gives 3 ≥ size and so
     * null.
     */
    override fun C(callback: p.l_2, callOnClick: p.n_2) {
        val playerActivity = I as p.f_2
        val h: Handler = playerActivity.M
        // A null token removes every pending callback and message on this handler, not only this
        // callback's.
        h.removeCallbacksAndMessages(null)
        val actions = playerActivity.O
        val size = actions.size
        var i = 0
        var lastIndex = -1
        while (i < size) {
            if (callback === (actions[i] as p.e_2).b) {
                lastIndex = i
                break
            }
            i++
        }
        // If the callback is not in O, nothing is posted, even though the queue has already been
        // cleared.
        if (lastIndex == -1) {
            return
        }
        lastIndex++
        val nextItem: p.e_2? =
            if (lastIndex >= playerActivity.O.size) null else {
                playerActivity.O[lastIndex] as p.e_2
            }
        val task = E2.w_2(this, nextItem, callOnClick, callback, 20)
        val uptime = SystemClock.uptimeMillis() + 200L
        // Using the callback as the token lets h remove exactly this task with
        // removeCallbacksAndMessages(el).
        playerActivity.M.postAtTime(task, callback, uptime)
    }

    override fun D(activity: a4.f_2, sessionId: Int) {
        (I as PlayerActivity).onCastSessionEnded()
    }

    /**
     * Kind 27 builds an empty EnumSet from a parameterized type; every other kind calls the
     * no-argument constructor held in I.
     */
    override fun E(): Any? {
        when (H) {
            27 -> {
                val type = I as Type
                if (type !is ParameterizedType) {
                    throw l6.p_2("Invalid EnumSet type: $type")
                }

                // For EnumSet<Color> this is the Color class; a wildcard or type variable is not a
                // Class and is rejected.
                val elementType = type.actualTypeArguments[0]
                if (elementType !is Class<*>) {
                    throw l6.p_2("Invalid EnumSet type: $type")
                }

                // The element class is only known at runtime; the cast is erased.
                @Suppress("UNCHECKED_CAST")
                return EnumSet.noneOf(elementType as Class<Nothing>)
            }
            else -> {
                val constructor = I as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + q6.c_2.b(constructor)
                                + "' with no args"),
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The cause is passed on so that the exception the constructor itself threw is
                    // reported, not the reflection wrapper.
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + q6.c_2.b(constructor)
                                + "' with no args"),
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
        }
    }

    override fun F(flags: Int) {
        O0.a_2.t(I as ContentInfo.Builder, flags)
    }

    open fun G(index: Int): W.e_2? = null

    /**
     * Locks on this, the same monitor the preferences constructor holds while checking for
     * entries; commit writes synchronously.
     */
    @Synchronized
    open fun H() {
        (I as SharedPreferences).edit().clear().commit()
    }

    override fun I(request: Any?, callback: Any?) {
        // Kind 5 sends a credential over a binder call that waits for a reply; every other kind
        // makes a one-way call and then completes the source with null at once, without waiting
        // for the remote side.
        when (H) {
            5 -> {
                val client: l4.e_2 = request as Y3.f_2
                val source = callback as S4.h_2
                val credential = I as X3.a_2
                val resultCallback = Y3.d_2(source)
                val service = client.u() as Y3.a_2
                val data = Parcel.obtain()
                data.writeInterfaceToken("com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService")
                // A 1 before the parcelable body marks it as present, and the 0 written below
                // marks an absent telemetry value.
                data.writeInt(1)
                credential.writeToParcel(data, 0)
                data.writeStrongBinder(resultCallback)
                val reply = Parcel.obtain()
                try {
                    service.H.transact(4, data, reply, 0)
                    // Rethrows any exception that the remote side wrote into the reply.
                    reply.readException()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }
            else -> {
                val client: l4.e_2 = request as n4.c_2
                val source = callback as S4.h_2
                val service: D4.a_2 = client.u() as n4.a_2
                val data = Parcel.obtain()
                data.writeInterfaceToken(service.J)
                val telemetry = I as l4.m_2?
                if (telemetry == null) {
                    data.writeInt(0)
                } else {
                    data.writeInt(1)
                    telemetry.writeToParcel(data, 0)
                }
                try {
                    // Flag 1 is Binder's one-way flag, so no reply parcel is passed.
                    service.I.transact(1, data, null, 1)
                } finally {
                    data.recycle()
                }
                source.b(null)
            }
        }
    }

    /** Removes and closes every connection of the pool that carries no calls. */
    open fun J() {
        // Each connection is checked and detached under its own lock, so the state cannot change
        // between the check and the removal.
        val pool = I as Z7.l_2
        val iterator = pool.e.iterator()
        while (iterator.hasNext()) {
            val connection = iterator.next() as Z7.k
            val socket: Socket? = synchronized(connection) {
                if (connection.p.isEmpty()) {
                    iterator.remove()
                    connection.j = true
                    // An idle connection must have a socket here, otherwise !! throws.
                    connection.d!!
                } else {
                    null
                }
            }
            // The socket is closed only after the connection's lock has been released.
            if (socket != null) {
                W7.c_2.e(socket)
            }
        }
        // pool.c.a() runs only once no connections at all remain.
        if (pool.e.isEmpty()) {
            pool.c.a()
        }
    }

    open fun K(groupIndex: Int): W.e_2? = null

    open fun L(groupIndex: Int, index: Int, resultData: Bundle?): Boolean = false

    /**
     * The child is passed to view.r and its animation cleared before removal; removeViewAt still
     * runs when no child exists at that index.
     */
    open fun M(index: Int) {
        val view = I as RecyclerView
        val childAt = view.getChildAt(index)
        if (childAt != null) {
            view.r(childAt)
            childAt.clearAnimation()
        }
        view.removeViewAt(index)
    }

    override fun a(activity: a4.f_2) {
        // Do nothing
    }

    override fun b(activity: a4.f_2, exception: Int) {
        // Shows the string resource through uA.y; s first ends the cast session and then does the
        // same.
        val playerActivity = I as PlayerActivity
        uA.y(playerActivity, 2131886271, "getString(...)", playerActivity)
    }

    override fun c(sampleFormat: E0.v_2): Boolean {
        return (I as D1.k).c(sampleFormat)
    }

    override fun d(): h_2 {
        // The built ContentInfo is wrapped in f_2 and then in h_2.
        val context = (I as ContentInfo.Builder).build()
        return h_2(f_2(context))
    }

    override fun e(codeToReturn: Int, argumentObject: Serializable?) {
        // Maps a result code to its constant name, for example 7 to RESULT_IO_EXCEPTION; 9 and
        // unknown codes map to an empty string.
        val msg = when (codeToReturn) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged, and only for these is the argument cast to Throwable;
        // the result code is set in every case.
        if (codeToReturn == 6 || codeToReturn == 7 || codeToReturn == 8) {
            Log.e("ProfileInstaller", msg, argumentObject as Throwable?)
        }
        (I as ProfileInstallReceiver).setResultCode(codeToReturn)
    }

    override fun f(player: a4.f_2, error: Boolean) {
        val session = player as a4.c_2
        val client = session.e()
        val mediaInfo: MediaInfo? = client?.d()
        // Null when there is no client or no media info, and empty when the media info's H is
        // null; a null name differs from any non-null currentUrl, so the flag is then true.
        val thisPlayerName: String? = if (mediaInfo != null) mediaInfo.H ?: "" else null
        val playerActivity = I as PlayerActivity
        playerActivity.onCastSessionStarted(session, thisPlayerName != playerActivity.currentUrl)
    }

    override fun g(player: a4.f_2, playerState: Int) {
        // Do nothing
    }

    override fun h(el: p.l_2, callback: p.n_2) {
        (I as p.f_2).M.removeCallbacksAndMessages(el)
    }

    /**
     * Replaces the sheet's callback: the old one is removed from the behavior's list, a new one is
     * built from P_2 and the insets, applied to the window and added once. The insets are returned
     * unchanged.
     */
    override fun i(fragment: View, hostProvider: x0_2): x0_2 {
        val bottomSheetDialog = I as Z4.h_2
        val bottomSheetCallback = bottomSheetDialog.T
        if (bottomSheetCallback != null) {
            bottomSheetDialog.M.W_3.remove(bottomSheetCallback)
        }

        val bottomSheetCallback2 = Z4.g_2(bottomSheetDialog.P_2, hostProvider)
        bottomSheetDialog.T = bottomSheetCallback2

        bottomSheetCallback2.e(bottomSheetDialog.window)

        val behavior: BottomSheetBehavior<*> = bottomSheetDialog.M
        val listener = bottomSheetDialog.T
        val callbacks = behavior.W_3
        if (!callbacks.contains(listener)) {
            callbacks.add(listener)
        }

        return hostProvider
    }

    override fun j(el: c1.i_2, elapsedMs: Long, bytes: Long, success: Boolean) {
        // Do nothing
    }

    override fun k(): Int {
        val lm = I as Z1.a0_2
        // Returns lm.n minus lm.F().
        return lm.n - lm.F()
    }

    override fun l(extras: Bundle) {
        O0.a_2.v(I as ContentInfo.Builder, extras)
    }

    /**
     * m and onResult share the continuation in I: an error resumes it with an exception and a
     * result resumes it normally, each only when a() returns true.
     */
    override fun m(error: Any?) {
        val exception = error as a0.d_2
        @Suppress("UNCHECKED_CAST")
        val continuation = I as M7.k<Any?>
        if (continuation.a()) {
            continuation.resumeWithException(exception)
        }
    }

    override fun n(sampleFormat: E0.v_2): Int {
        return (I as D1.k).n(sampleFormat)
    }

    /**
     * Left edge of the child, including its decoration inset and margin; for example left 40,
     * inset 8 and margin 4 give 28.
     */
    override fun o(child: View): Int {
        val layoutParams = child.layoutParams
        val params = layoutParams as Z1.b0_2
        // The cast fails when no layout manager is set.
        val lm = I as Z1.a0_2
        val decoratedLeft: Int = child.left - params.b.left
        return decoratedLeft - params.leftMargin
    }

    override fun onResult(result: Any?) {
        val response = result as Z.o_2
        @Suppress("UNCHECKED_CAST")
        val continuation = I as M7.k<Any?>
        if (continuation.a()) {
            continuation.resume(response)
        }
    }

    /**
     * Reports the exception to the callback's a.w and returns c1.l_2.e whatever wasCanceled is.
     */
    override fun p(
        dataSpec: c1.i_2,
        dataType: Long,
        loadDurationMs: Long,
        exception: IOException,
        wasCanceled: Int
    ): N1.f_2 {
        (I as P0.d_2).a.w(exception)
        return c1.l_2.e
    }

    override fun q(activity: a4.f_2, sessionId: String) {
        (I as PlayerActivity).onCastSessionStarted(activity as a4.c_2, true)
    }

    /**
     * Reads d1.a_2.c under the d1.a_2.b lock. A false value is reported as an IOException wrapping
     * ConcurrentModificationException; a true value calls callback.b().
     */
    override fun r(dataSpec: c1.i_2, dataType: Long, loadDurationMs: Long) {
        val callback = I as P0.d_2
        val locked = synchronized(d1.a_2.b) {
            d1.a_2.c
        }
        if (!locked) {
            val e = IOException(ConcurrentModificationException())
            callback.a.w(e)
        } else {
            callback.b()
        }
    }

    override fun s(session: a4.f_2, statusCode: Int) {
        val playerActivity = I as PlayerActivity
        playerActivity.onCastSessionEnded()
        uA.y(playerActivity, 2131886271, "getString(...)", playerActivity)
    }

    override fun t(position: Int): View? {
        return (I as Z1.a0_2).u(position)
    }

    /**
     * c and n forward directly to the D1.k in I, while u wraps the result in h_2.
     */
    override fun u(kc: E0.v_2): D1.m_2 {
        val provider = (I as D1.k).u(kc)
        return android.support.v4.media.session.h_2(provider)
    }

    override fun v(msg: Any?) {
        val bundle = msg as Bundle
        I as a4.a_2
        s7.A_2.v("com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES", bundle)
    }

    override fun w(): Int {
        return (I as Z1.a0_2).E()
    }

    override fun x(activity: a4.f_2) {
        // Do nothing
    }

    override fun y(linkUri: Uri) {
        O0.a_2.u(I as ContentInfo.Builder, linkUri)
    }

    /**
     * Right edge of the child, including its decoration inset and margin; for example right 200,
     * inset 8 and margin 4 give 212.
     */
    override fun z(child: View): Int {
        val layoutParams = child.layoutParams
        val params = layoutParams as Z1.b0_2
        // The cast fails when no layout manager is set.
        val lm: Z1.a0_2 = I as Z1.a0_2
        val decoratedRight: Int = child.right + params.b.right
        return decoratedRight + params.rightMargin
    }

    constructor(delegate: B1.k, options: j4.j_2) {
        H = 25
        I = delegate
    }

    /**
     * Creates the connection pool with the given idle limit and keep-alive time; J later prunes
     * this pool.
     */
    constructor(maxIdleConnections: Int, keepAliveDuration: Long, timeUnit: TimeUnit) {
        H = 2
        I = Z7.l_2(Y7.d_2.h, maxIdleConnections, keepAliveDuration, timeUnit)
    }

    constructor(view: View) {
        H = 1
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = x_2(view)
            controller.b = view
            I = controller
        } else {
            I = E0.a_2(view)
        }
    }

    constructor(context: Context) : super() {
        H = 18
        val sharedPref = context.getSharedPreferences(
            "com.google.android.gms.appid",
            Context.MODE_PRIVATE
        )
        I = sharedPref
        // The stored entries are cleared when the no-backup marker file is first created.
        val file = File(
            context.noBackupFilesDir,
            "com.google.android.gms.appid-no-backup"
        )
        // createNewFile returns true only for the call that actually creates the file, so existing
        // entries are cleared at most once, when the marker is first made. A fresh install with no
        // entries creates the file and clears nothing.
        if (!file.exists()) {
            try {
                if (file.createNewFile() &&
                    synchronized(this) {
                        sharedPref.all.isNotEmpty()
                    }
                ) {
                    H()
                }
            } catch (e: IOException) {
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    e.message
                }
            }
        }
    }

    constructor(kind: Int) {
        H = kind
        when (kind) {
            5 -> {}
            11 -> I = w6.d0_2(2)
            15 -> I = ArrayList<Any?>()
            21 -> I = null
            22 -> {
                val map = w6.d0_2(2)
                I = map
            }
            else -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    I = W.g_2(this)
                } else {
                    I = W.f_2(this)
                }
            }
        }
    }

    constructor(clip: ClipData, source: Int) {
        H = 0
        I = O0.a_2.i(clip, source)
    }
}
