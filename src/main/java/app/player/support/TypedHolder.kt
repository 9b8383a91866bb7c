/*
 * Puts one untyped target object behind many small interfaces, so a single class can act as the
 * player's notification adapter, cast request and callbacks, menu callbacks, list-layout bounds
 * helper, content-info wrapper, DNS pin, object pools and instance factories. Each constructor
 * picks a kind number and builds or stores the target. Every method then casts target to the type
 * it expects, so calling a method that does not fit the stored target throws ClassCastException.
 * Only construct, onComplete and toString read kind to choose a branch; the other methods assume
 * the right target.
 */
package app.player.support

import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import api.RemoteInvocation
import cast.CastLauncher
import castclient.CastApi
import castclient.CastConnection
import castclient.CastService
import castclient.TaskCallbackStub
import castsession.CastSessionHandler
import castsession.LaunchRequest
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.internal.ads.jy
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.LinkResolver
import com.garvenix.orgs.data.remote.PinnedDnsEntry
import com.garvenix.orgs.ui.player.PlayerActivity
import concurrent.NamedThreadFactory
import core.PlaybackHandle
import core.ViewModelExtras
import extras.EmptyViewModelExtras
import http.ConnectionRoute
import http.HostResolver
import imaging.IconCallback
import inject.ValueProvider
import json.TypeConstructionException
import menu.MenuCallback
import menu.MenuModel
import menu.PresenterCallback
import menu.SubMenuModel
import migration.SchemaMigration
import playermenu.PopupMenuHandler
import playerui.NotificationContentAdapter
import pool.PooledKey
import queue.QueueItem
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.ListLayout
import recycler.MultiCallback
import reflect.InstanceAllocator
import reflect.InstanceConstructor
import runtime.InstanceFactory
import tasks.CompletionListener
import tasks.CompletionSource
import tasks.PendingTask
import textinput.EditTextHelper
import timing.MultiClock
import transport.ContextFactory
import di.ContextModule
import viewmodel.ViewModelResolver
import widget.ActionMenuHandler
import widget.MenuItemClickHandler
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Objects
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.ClassReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Typed facade; behavior dispatches on [kind].
 */
class TypedHolder :
    ContentInfoAccess,
    BoundsCallback,
    CompletionListener,
    HostResolver,
    RemoteInvocation,
    NotificationContentAdapter,
    MenuItemClickHandler,
    ValueProvider,
    InstanceFactory,
    InstanceConstructor,
    PresenterCallback,
    MenuCallback {

    /**
     * Picks the branch in construct, onComplete and toString: 24 allocates a class, 8 reports a
     * cast launch and 0 prints as a content-info wrapper. Any other value takes the fallback
     * branch of each.
     */
    @JvmField
    var kind: Int

    /**
     * The single backing object, set once by a constructor; its runtime type depends on which
     * constructor ran, e.g. a QueueItem for kind 5 or a Bundle for kind 9.
     */
    @JvmField
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Prefers the title shown on screen; view text that is null or blank, including whitespace
     * only, falls back to the activity's media title.
     */
    override fun getContentTitle(player: PlaybackHandle): CharSequence {
        val activity = target as PlayerActivity
        val text = activity.binding.titleText.text?.toString() ?: ""
        return if (text.isBlank()) activity.mediaTitle else text
    }

    /**
     * Kind 24 treats target as a Class and allocates it. Any other kind treats target as a
     * parameterized EnumMap type such as EnumMap<Color, String>, whose first type argument must be
     * a plain Class.
     */
    override fun construct(): Any {
        when (kind) {
            24 -> {
                val type = target as Class<*>
                try {
                    // A failure from the allocator is rethrown with the type that could not be
                    // created named in the message and the original cause attached.
                    return InstanceAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
            else -> {
                val type = target as Type
                // A raw EnumMap type has no type arguments to read the key class from, so it is
                // rejected.
                if (type !is ParameterizedType) {
                    throw TypeConstructionException("Invalid EnumMap type: " + type.toString())
                }
                val keyType = type.actualTypeArguments[0]
                // A key argument that is generic or a wildcard is not a Class, so no EnumMap can
                // be built from it.
                if (keyType !is Class<*>) {
                    throw TypeConstructionException("Invalid EnumMap type: " + type.toString())
                }
                // The enum key type is erased at runtime, so any enum class fits this cast.
                @Suppress("UNCHECKED_CAST")
                return EnumMap<TimeUnit, Any?>(keyType as Class<TimeUnit>)
            }
        }
    }

    /**
     * Builds a one-way request on the cast service: the callback that completes source is written
     * first, then the string array held in target, and the parcel is sent with code 6 without
     * waiting for a reply. The write order fixes the layout of the request.
     */
    override fun accept(client: Any?, completion: Any?) {
        val connection = client as CastConnection
        val source = completion as CompletionSource
        val callback = TaskCallbackStub(1, source)
        val service = connection.getService() as CastService
        val parcel = service.obtainRequest()
        com.google.android.gms.internal.cast.s_2.d(parcel, callback)
        @Suppress("UNCHECKED_CAST")
        parcel.writeStringArray(target as Array<String>)
        service.transactOneway(parcel, 6)
    }

    /**
     * Closing a submenu first closes its whole root menu without notifying. The presenter's
     * callback, if set, then hears of the original close.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (target as ActionMenuHandler).callback
        callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    /**
     * Rebuilds the player intent with the current post, episode, title and image so that tapping
     * the notification returns to the same item; SINGLE_TOP with CLEAR_TOP reuses a player already
     * on the stack. FLAG_IMMUTABLE is added only on API 23 and up, and any exception here yields
     * null.
     */
    override fun createContentIntent(player: PlaybackHandle): PendingIntent? {
        val activity = target as PlayerActivity
        return runCatching {
            val intent = Intent(activity, PlayerActivity::class.java)
            intent.putExtra("post_id", activity.postId)
            intent.putExtra("episode_id", activity.episodeId)
            intent.putExtra("title", activity.mediaTitle)
            intent.putExtra("image", activity.imageUrl)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            PendingIntent.getActivity(
                activity, 0, intent,
                (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }.getOrNull()
    }

    /**
     * Files each migration under its start version, then under its end version, in a TreeMap that
     * keeps end versions sorted. A later migration with the same start and end replaces the
     * earlier one. For example, 1→2 and 1→3 both land in map[1] as {2, 3}.
     */
    fun addMigrations(vararg migrations: SchemaMigration) {
        for (migration in migrations) {
            val start = migration.startVersion
            @Suppress("UNCHECKED_CAST")
            val map = target as LinkedHashMap<Int, TreeMap<Int, SchemaMigration>>
            val targetMap = map.getOrPut(start) { TreeMap() }
            val end = migration.endVersion
            if (targetMap.containsKey(end)) {
                Objects.toString(targetMap[end])
                migration.toString()
            }
            targetMap[end] = migration
        }
    }

    /**
     * No large icon is ever supplied, so the callback goes unused.
     */
    override fun getLargeIcon(player: PlaybackHandle, callback: IconCallback): Bitmap? {
        return null
    }

    /**
     * Checks the held QueueItem before returning it. startTime may be NaN but not negative.
     * playbackDuration may be any non-NaN value, infinity included. preloadTime must be a number
     * of at least zero.
     */
    fun build(): QueueItem {
        val item = target as QueueItem
        if (item.media == null) {
            throw IllegalArgumentException("media cannot be null.")
        }
        if (!item.startTime.isNaN() && item.startTime < 0.0) {
            throw IllegalArgumentException("startTime cannot be negative or NaN.")
        }
        if (item.playbackDuration.isNaN()) {
            throw IllegalArgumentException("playbackDuration cannot be NaN.")
        }
        if (item.preloadTime.isNaN() || item.preloadTime < 0.0) {
            throw IllegalArgumentException("preloadTime cannot be negative or Nan.")
        }
        return item
    }

    /**
     * Drops a route from the held set once it connects; synchronized on this holder so that
     * concurrent calls do not corrupt the set.
     */
    @Synchronized
    fun connected(route: ConnectionRoute) {
        @Suppress("UNCHECKED_CAST")
        (target as LinkedHashSet<ConnectionRoute>).remove(route)
    }

    /**
     * Builds the default key from the qualified name, e.g. a.b.MyModel gives
     * "androidx.lifecycle.ViewModelProvider.DefaultKey:a.b.MyModel", so one class always maps to
     * the same key. Classes without a qualified name are rejected.
     */
    fun get(modelClass: ClassReference): ViewModel {
        val canonicalName = modelClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:$canonicalName"
        return (target as ViewModelResolver).getViewModel(modelClass, key)
    }

    /**
     * Each call creates a new ContextFactory from the module's context, along with new callback
     * and clock objects built with argument 22.
     */
    override fun get(): Any {
        val context = (target as ContextModule).value as Context
        val callback = MultiCallback(22)
        val clock = MultiClock(22)
        return ContextFactory(context, callback, clock)
    }

    /**
     * Resolves only the pinned host, and any other name fails. The result lists the pinned address
     * under that name first, then the address found for the fallback host; getByName can itself
     * throw UnknownHostException.
     */
    @Throws(UnknownHostException::class)
    override fun lookup(name: String): List<InetAddress> {
        val entry = target as PinnedDnsEntry
        if (name != entry.host) {
            throw UnknownHostException("DNS resolver origin changed")
        }
        return listOf(InetAddress.getByAddress(name, entry.address), InetAddress.getByName(entry.fallbackHost))
    }

    override fun getFlags(): Int {
        return (target as ContentInfo).flags
    }

    /**
     * Rejects a key that appears in the type table with a code other than 1; keys missing from the
     * table pass. The value is stored in the held Bundle as a CharSequence.
     */
    fun putString(key: String?, value: String?) {
        val keyTypes = MediaMetadataCompat.J
        if (keyTypes.containsKey(key) && (keyTypes.get(key) as Int) != 1) {
            throw IllegalArgumentException("The $key key cannot be used to put a String")
        }
        (target as Bundle).putCharSequence(key, value)
    }

    override fun getClip(): ClipData {
        return (target as ContentInfo).clip
    }

    /**
     * Clears key and value so that the pooled item holds no old references, then queues it for
     * reuse. Synchronized on this holder.
     */
    @Synchronized
    fun release(item: PooledKey) {
        item.key = null
        item.value = null
        @Suppress("UNCHECKED_CAST")
        (target as ArrayDeque<PooledKey>).offer(item)
    }

    override fun getWrapped(): ContentInfo {
        return target as ContentInfo
    }

    /**
     * Bottom edge of the usable area, which is the height minus the bottom padding, e.g. 800 − 16
     * = 784.
     */
    override fun getParentEnd(): Int {
        val layout = target as ListLayout
        return layout.height - layout.getPaddingBottom()
    }

    override fun getSource(): Int {
        return (target as ContentInfo).source
    }

    /**
     * Always the same fixed string resource, whatever the player's state.
     */
    override fun getContentText(player: PlaybackHandle): CharSequence {
        return (target as PlayerActivity).getString(2131887167)
    }

    /**
     * Top of a child including its decoration, minus its top margin, e.g. 120 − 8 = 112.
     */
    override fun getChildStart(view: View): Int {
        val params = view.layoutParams as ItemLayoutParams
        target as ListLayout
        return ListLayout.getDecoratedTop(view) - params.topMargin
    }

    /**
     * Kind 8 passes the finished task to the launch request's session handler as a
     * launchApplication result. Any other kind releases one waiter on the held latch.
     */
    override fun onComplete(task: PendingTask) {
        when (kind) {
            8 -> CastSessionHandler.reportResult(
                (target as LaunchRequest).handler as CastSessionHandler,
                "launchApplication",
                task
            )
            else -> (target as CountDownLatch).countDown()
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {}

    override fun getChildAt(index: Int): View? {
        return (target as ListLayout).getChildAt(index)
    }

    /**
     * Kind 0 wraps the content info's own text as ContentInfoCompat{…}. Other kinds use the
     * default identity string.
     */
    override fun toString(): String {
        return when (kind) {
            0 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    /**
     * The top edge of the usable area is simply the top padding.
     */
    override fun getParentStart(): Int {
        return (target as ListLayout).getPaddingTop()
    }

    /**
     * Item 18416 is handled specially once post details are loaded. If a cast session is
     * connected, it casts the resolved URL of the current source, or an empty string when
     * sourceIndex has no source, together with the title, episode, poster and backdrop. The item
     * is consumed even when nothing is cast. Other ids index the handler's entries and click the
     * paired view.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        // Without a handler the selection is not consumed.
        val handler = (target as jy).K as PopupMenuHandler? ?: return false
        if (item.itemId == 18416) {
            val activity = handler.activity as PlayerActivity
            val details = activity.postDetails
            if (details != null) {
                if (activity.isCastConnected()) {
                    val source = activity.sources.getOrNull(activity.sourceIndex) as Source?
                    val url = if (source != null) {
                        LinkResolver.resolveUrl(activity.sourceIndex, source)
                    } else {
                        null
                    }
                    CastLauncher.play(activity, details.title, details.episodeTitle, details.poster, url ?: "", details.backdrop)
                }
                return true
            }
        }
        // Ids outside the entries list return false instead of throwing.
        val entry = (handler.entries as List<*>).getOrNull(item.itemId) as Pair<*, *>? ?: return false
        (entry.first as View).performClick()
        return true
    }

    /**
     * The presenter's own menu is never opened as a submenu. Any other submenu must carry an item,
     * and opening is passed to the callback, which gives false when no callback is set.
     */
    override fun onOpenSubMenu(subMenu: MenuModel): Boolean {
        val presenter = target as ActionMenuHandler
        if (subMenu === presenter.menu) {
            return false
        }
        Objects.requireNonNull((subMenu as SubMenuModel).item)
        val callback = presenter.callback
        return callback?.onOpenSubMenu(subMenu) ?: false
    }

    /**
     * Bottom of a child plus its decoration inset and bottom margin, e.g. 300 + 4 + 8 = 312.
     */
    override fun getChildEnd(view: View): Int {
        val params = view.layoutParams as ItemLayoutParams
        target as ListLayout
        return view.bottom + (view.layoutParams as ItemLayoutParams).decorInsets.bottom + params.bottomMargin
    }

    /**
     * Kind 15 holds the names that accept writes into the cast request; api is not stored.
     */
    constructor(api: CastApi, names: Array<String>) {
        kind = 15
        target = names
    }

    /**
     * Kind 5 with a default item: start time NaN, infinite playback duration and zero preload.
     * Null info is rejected.
     */
    constructor(info: MediaInfo?) {
        kind = 5
        val item = QueueItem(info, 0, true, Double.NaN, Double.POSITIVE_INFINITY, 0.0, null, null)
        if (info == null) {
            throw IllegalArgumentException("media cannot be null.")
        }
        target = item
    }

    /**
     * Kind 5 read from JSON; bad input surfaces as JSONException.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        kind = 5
        target = QueueItem(json)
    }

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) :
        this(store, factory, EmptyViewModelExtras.INSTANCE)

    /**
     * Kind 10; get(ClassReference) resolves view models through this resolver.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory, defaultCreationExtras: ViewModelExtras) {
        kind = 10
        target = ViewModelResolver(store, factory, defaultCreationExtras)
    }

    /**
     * The owner must also implement HasDefaultViewModelProviderFactory, or the cast throws.
     */
    constructor(owner: ViewModelStoreOwner) : this(
        owner.viewModelStore,
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelProviderFactory,
        (owner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras
    )

    constructor(text: EditText) {
        kind = 29
        target = EditTextHelper(text)
    }

    /**
     * Creates an empty container for the kind: 6 is a set for connected, 7 a map for
     * addMigrations, 9 a bundle for putString and 11 a copy-on-write list. Any other kind gets an
     * empty ArrayDeque, which release uses as a pool.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            6 -> LinkedHashSet<Any>()
            7 -> LinkedHashMap<Any, Any>()
            9 -> Bundle()
            11 -> CopyOnWriteArrayList<Any>()
            else -> ArrayDeque<Any>(0)
        }
    }

    /**
     * Kind 3 is a cached pool with no core threads, an unbounded maximum and a 60-second idle
     * timeout. The SynchronousQueue hands each task straight to a thread, starting a new one when
     * none is idle.
     */
    constructor(threadFactory: NamedThreadFactory) {
        kind = 3
        target = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    }

    constructor(info: ContentInfo) {
        kind = 0
        target = info
    }

    /**
     * Kind 9, with a new Bundle built from the metadata as target, so putString writes to that
     * Bundle.
     */
    constructor(metadata: MediaMetadataCompat) {
        kind = 9
        val bundle = Bundle(metadata.H)
        target = bundle
        android.support.v4.media.session.r_2.h(bundle)
    }
}
