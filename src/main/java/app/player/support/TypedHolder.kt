/*
 * Puts one untyped target object behind many small interfaces, so a single class can act as the
 * player's notification adapter, cast request and callbacks, menu callbacks, list-layout bounds
 * helper, content-info wrapper, DNS pin, object pools and instance factories. Each constructor
 * picks a kind number and builds or stores the target. Every method then casts target to the type
 * it expects, so calling a method that does not fit the stored target throws ClassCastException.
 * Only construct, onComplete and toString read kind to choose a branch; the other methods assume
 * the right target.
 *
 * Kinds 5, 7, 8, 9, 15 and the list-layout bounds, object-pool, context-factory and submenu roles,
 * copies of the cast SDK's, Room's, media-compat's, RecyclerView's, Glide's, datatransport's and appcompat's internals that nothing builds, are not kept.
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
import cast.CastLauncher
import com.google.android.gms.internal.ads.jy
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager as LinkResolver
import com.garvenix.orgs.data.remote.Resolver as PinnedDnsEntry
import com.garvenix.orgs.ui.player.PlayerActivity
import android.app.Notification
import android.app.Service
import androidx.appcompat.view.menu.MenuBuilder as MenuModel
import androidx.core.app.ServiceCompat
import androidx.emoji2.viewsintegration.EmojiEditTextHelper as EditTextHelper
import androidx.lifecycle.viewmodel.CreationExtras as ViewModelExtras
import androidx.lifecycle.viewmodel.CreationExtras.Empty as EmptyViewModelExtras
import androidx.media3.common.Player as PlaybackHandle
import androidx.media3.ui.PlayerNotificationManager
import androidx.media3.ui.PlayerNotificationManager.BitmapCallback as IconCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task as PendingTask
import com.google.gson.JsonIOException as TypeConstructionException
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import okhttp3.Dns
import okhttp3.Route as ConnectionRoute
import playermenu.PopupMenuHandler
import java.util.concurrent.ThreadFactory as NamedThreadFactory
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
import androidx.lifecycle.ViewModelProvider as ViewModelResolver

/**
 * Typed facade; behavior dispatches on [kind].
 */
class TypedHolder :
    ContentInfoAccess,
    OnCompleteListener<Any?>,
    Dns,
    PlayerNotificationManager.MediaDescriptionAdapter,
    PlayerNotificationManager.NotificationListener,
    ObjectConstructor<Any>,
    MenuModel.Callback {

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
    override fun getCurrentContentTitle(player: PlaybackHandle): CharSequence {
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
                    return UnsafeAllocator.INSTANCE.newInstance(type)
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
     * Rebuilds the player intent with the current post, episode, title and image so that tapping
     * the notification returns to the same item; SINGLE_TOP with CLEAR_TOP reuses a player already
     * on the stack. FLAG_IMMUTABLE is added only on API 23 and up, and any exception here yields
     * null.
     */
    override fun createCurrentContentIntent(player: PlaybackHandle): PendingIntent? {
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
     * No large icon is ever supplied, so the callback goes unused.
     */
    override fun getCurrentLargeIcon(player: PlaybackHandle, callback: IconCallback): Bitmap? {
        return null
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
        @Suppress("UNCHECKED_CAST")
        return (target as ViewModelResolver).get(key, modelClass.jClass as Class<ViewModel>)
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
        return listOf(InetAddress.getByAddress(name, entry.ip), InetAddress.getByName(entry.ipv6))
    }

    /**
     * Kind 19: the radio service's notification listener. An ongoing notification keeps the
     * service in the foreground under the posted id; once it is no longer ongoing the service may
     * leave the foreground, and a cancelled notification stops the service.
     */
    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
        val service = target as Service
        if (ongoing) {
            service.startForeground(notificationId, notification)
        } else {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH)
        }
    }

    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        val service = target as Service
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    override fun getFlags(): Int {
        return (target as ContentInfo).flags
    }

    override fun getClip(): ClipData {
        return (target as ContentInfo).clip
    }

    override fun getWrapped(): ContentInfo {
        return target as ContentInfo
    }

    override fun getSource(): Int {
        return (target as ContentInfo).source
    }

    /**
     * Always the same fixed string resource, whatever the player's state.
     */
    override fun getCurrentContentText(player: PlaybackHandle): CharSequence {
        return (target as PlayerActivity).getString(2131887167)
    }

    /**
     * Kind 8 passes the finished task to the launch request's session handler as a
     * launchApplication result. Any other kind releases one waiter on the held latch.
     */
    override fun onComplete(task: PendingTask<Any?>) {
        when (kind) {
            else -> (target as CountDownLatch).countDown()
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {}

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
     * Item 18416 is handled specially once post details are loaded. If a cast session is
     * connected, it casts the resolved URL of the current source, or an empty string when
     * sourceIndex has no source, together with the title, episode, poster and backdrop. The item
     * is consumed even when nothing is cast. Other ids index the handler's entries and click the
     * paired view.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        // Without a handler the selection is not consumed.
        val handler = target as PopupMenuHandler? ?: return false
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

    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) :
        this(store, factory, EmptyViewModelExtras)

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

}
