/*
 * Holds the per-item state for one of two uses, fixed by kind: kind 1 registers an activity-result
 * launcher, saves returned image bytes to a temp file and previews them, and kind 0 debounces
 * connection checks and shows or dismisses an offline snackbar. The untyped fields are shared by
 * both kinds and hold different types in each, so every access casts to the type its kind stored.
 * For kind 1 the flow is the result callback, then loadImage, then updateImage, while setLoading
 * and setBusy gate the buttons through updateButtons. dispose must be called to unregister the
 * launcher and may delete the saved file.
 */
package app.ui2

import android.content.Context
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import app.playback.MappingFunction
import androidx.activity.result.contract.ActivityResultContracts
import app.databinding.ChannelBinding
import app.jobs.ViewClickAction
import app.panel.ActionRunnable
import app.support.SupportImageClickListener
import app.tasks.ImageResultCallback
import app.tracking.NetworkCallbackAdapter
import app.ui.ActivityBase
import app.ui.handlers.ClickHandler
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.garvenix.orgs.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Shared holder: kind 0 watches the connection for a view and shows an offline snackbar,
 * kind 1 manages the support image picked on an activity.
 */
class SupportImageHolder {
    /**
     * In kind 1 this is set by setLoading. In kind 0, updateImage does nothing unless it is true.
     */
    @JvmField var loading: Boolean = false
    @JvmField var busy: Boolean = false
    /**
     * In kind 1 this is set once by dispose and never cleared. In kind 0 it marks that the offline
     * state was entered, and updateImage resets it when the network returns.
     */
    @JvmField var disposed: Boolean = false
    /**
     * Kind 1 keeps the last saved ByteArray here. Kind 0 keeps the Snackbar that is currently
     * shown.
     */
    @JvmField var imageBytes: Any? = null
    /**
     * Kind is 1 from the activity constructor and 0 from the view constructor, and updateImage
     * branches on it.
     */
    @JvmField val kind: Int
    @JvmField val view: KeyEvent.Callback
    /**
     * The next four fields hold, for kind 1, the ChannelBinding, the CoroutineScope, the
     * downloadId string and the finish lambda. For kind 0 they hold the ViewClickAction, the
     * Context, the ConnectivityManager and a main-looper Handler.
     */
    @JvmField val binding: Any
    @JvmField val context: Any
    @JvmField val connectivityManager: Any
    @JvmField val handler: Any
    /**
     * Kind 1 stores the temp File of the latest saved image here. Kind 0 stores the ActionRunnable
     * that scheduleUpdate posts.
     */
    @JvmField var cachedFile: Any? = null
    /**
     * Kind 1 stores the ActivityResultLauncher here, and dispose unregisters it. Kind 0 stores a
     * NetworkCallbackAdapter.
     */
    @JvmField val disposable: Any

    constructor(owner: ActivityBase, binding: ChannelBinding, lifecycle: CoroutineScope, downloadId: String, onFinish: () -> Any?) {
        this.kind = 1
        this.view = owner
        this.binding = binding
        this.context = lifecycle
        this.connectivityManager = downloadId
        this.handler = onFinish
        // The key includes downloadId, so each download registers under a distinct name.
        // Registering on the registry without a lifecycle owner leaves the launcher live until
        // unregister, which dispose calls.
        this.disposable = owner.activityResultRegistry.register(
            "support_image_" + downloadId,
            ActivityResultContracts.GetContent(),
            ImageResultCallback(24, this)
        )
        // All three buttons share one listener type and are told apart by the index 0, 1 or 2.
        binding.actionPrimary.setOnClickListener(SupportImageClickListener(this, 0))
        binding.actionSecondary.setOnClickListener(SupportImageClickListener(this, 1))
        binding.actionTertiary.setOnClickListener(SupportImageClickListener(this, 2))
    }

    constructor(itemView: View, action: ViewClickAction) {
        this.kind = 0
        this.view = itemView
        this.binding = action
        val itemContext = itemView.context
        this.context = itemContext
        this.connectivityManager = itemContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        this.handler = Handler(Looper.getMainLooper())
        // The runnable is created once so that scheduleUpdate can remove the same instance it
        // posted earlier.
        this.cachedFile = ActionRunnable(17, this)
        this.disposable = NetworkCallbackAdapter(3, this)
    }

    // Debounces the connection check by 300 ms.
    fun scheduleUpdate() {
        // This works only for kind 0. In kind 1 the handler is the finish lambda and this cast
        // would throw.
        val mainHandler = this.handler as Handler
        val update = this.cachedFile as ActionRunnable
        // Removing before posting collapses a burst of calls into one run: calls at 0 ms and 200
        // ms give a single run at 500 ms.
        mainHandler.removeCallbacks(update)
        mainHandler.postDelayed(update, 300L)
    }

    /**
     * A null result reports failure. Otherwise the bytes are written on the IO dispatcher to a new
     * temp file in the activity's cache dir, and an IOException there yields null.
     */
    suspend fun loadImage(data: ByteArray?) {
        if (this.disposed == true) return
        if (data == null) {
            announceError()
            return
        }
        // This is declared outside the IO block so the cancellation handler can delete a file that
        // was already created.
        var tempFile: File? = null
        val savedFile = try {
            withContext(Dispatchers.IO) {
                try {
                    val file = File.createTempFile("support_image_", ".jpg", (view as ActivityBase).cacheDir)
                    tempFile = file
                    file.writeBytes(data)
                    file
                } catch (e: IOException) {
                    null
                }
            }
        } catch (e: CancellationException) {
            // The file is removed and the cancellation rethrown, so the coroutine still ends as
            // cancelled and no orphan file stays behind.
            tempFile?.delete()
            throw e
        }
        if (savedFile == null) {
            // If the write failed after createTempFile succeeded, the partial file is deleted
            // here.
            tempFile?.delete()
            announceError()
            return
        }
        // If the holder was disposed while writing, the new file is discarded and the UI is left
        // untouched.
        if (this.disposed == true) {
            savedFile.delete()
            return
        }
        (this.cachedFile as File?)?.delete()
        // The previous file is deleted first, so each holder owns at most one temp file.
        this.cachedFile = savedFile
        this.imageBytes = data
        (this.binding as ChannelBinding).statusText.setText((this.view as ActivityBase).getString(R.string.saved_to_gallery))
        updateImage()
    }

    fun setLoading(loading: Boolean) {
        // The flag is stored even after disposal, but the views are touched only while the holder
        // is live.
        this.loading = loading
        if (this.disposed) return
        updateButtons()
        if (loading) {
            (this.binding as ChannelBinding).statusText.setText(R.string.title_conversion)
        }
    }

    fun dispose(set: Boolean) {
        // Repeated calls return here, so the launcher is unregistered only once. Passing set as
        // false keeps the saved bytes and file.
        if (this.disposed == true) return
        this.disposed = true
        (this.disposable as ActivityResultLauncher<*>).unregister()
        if (set) {
            this.imageBytes = null
            (this.cachedFile as File?)?.delete()
            this.cachedFile = null
        }
        (this.binding as ChannelBinding).imagePreview.setImageDrawable(null)
    }

    fun updateButtons() {
        // The buttons are enabled only when none of loading, busy or disposed is set, the same
        // test isIdle uses.
        val enabled = !this.loading && !this.busy && !this.disposed
        val viewHolder = this.binding as ChannelBinding
        viewHolder.actionPrimary.isEnabled = (enabled)
        viewHolder.actionSecondary.isEnabled = (enabled)
        viewHolder.actionTertiary.isEnabled = (enabled)
    }

    fun announceError() {
        if (this.disposed == true) return
        // Stops early when the activity is destroyed, so no views of a dead screen are written to.
        if ((this.view as ActivityBase).isDestroyed) return
        val textView = (this.binding as ChannelBinding).statusText
        textView.setText(R.string.failed_save_image)
        // Reads the text back after setting it so screen readers announce the failure message.
        textView.announceForAccessibility(textView.getText())
    }

    fun computeHash(): String {
        val imageBytes = this.imageBytes as ByteArray?
        val hash = if (imageBytes != null) {
            // Hashes the current bytes with SHA-256, maps each digest byte through
            // MappingFunction(1) and joins the results with no separator. With no image it returns
            // an empty string.
            val digest = MessageDigest.getInstance("SHA-256").digest(imageBytes)
            digest.joinToString("") { MappingFunction(1)(it) as CharSequence }
        } else {
            null
        }
        return hash ?: ""
    }

    fun updateImage() {
        when (this.kind) {
            0 -> {
                // Kind 0 acts only while loading is set and the view is attached to a window.
                if (this.loading) {
                    val itemView = this.view as View
                    if (itemView.isAttachedToWindow()) {
                        val context = this.context as Context
                        // When the network is back, any snackbar is dismissed.
                        // The reload action runs only on the first online check after
                        // an offline one, because disposed is cleared here.
                        if (isNetworkAvailable(context)) {
                            (this.imageBytes as Snackbar?)?.dismiss()
                            this.imageBytes = null
                            if (this.disposed) {
                                this.disposed = false
                                runAction(this.binding as ViewClickAction)
                            }
                        } else {
                            this.disposed = true
                            val current = this.imageBytes as Snackbar?
                            if (current == null || !current.isShown) {
                                val message = context.getString(R.string.check_connection)
                                // Passes -2, the value of Snackbar.LENGTH_INDEFINITE. A null
                                // result leaves imageBytes unchanged, so the next check tries
                                // again.
                                val snackbar = UiUtils.showSnackbarSafely(itemView, message, -2)
                                if (snackbar != null) {
                                    snackbar.setAction(R.string.retry, ClickHandler(11, this))
                                    snackbar.addCallback(SnackbarCallback(this))
                                    val color = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.secondary))

                                    val snackBarView = snackbar.view as ViewGroup

                                    snackBarView.setBackgroundTintList(color)
                                    val emphasisHigh = ContextCompat.getColor(context, R.color.high)

                                    // This assumes the snackbar's first child is the Material
                                    // SnackbarContentLayout; its message and action views are
                                    // recoloured.
                                    val textView1 = (snackBarView
                                        .getChildAt(0) as SnackbarContentLayout)
                                        .messageView
                                    textView1.setTextColor(emphasisHigh)
                                    val onPrimary = ContextCompat.getColor(context, R.color.on_primary)
                                    val textView2 =
                                        (snackBarView.getChildAt(0) as SnackbarContentLayout)
                                            .actionView
                                    textView2.setTextColor(onPrimary)

                                    UiUtils.showNetworkNotice(
                                        snackbar,
                                        context.getString(R.string.check_connection)
                                    )
                                    snackbar.show()
                                    // The snackbar is stored so a later online check can dismiss
                                    // it.
                                    this.imageBytes = snackbar
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                if (this.disposed == true) return
                // Kind 1 skips the update once disposed or after the activity is destroyed.
                if ((this.view as ActivityBase).isDestroyed) return
                val viewHolder = this.binding as ChannelBinding
                // The preview container is hidden whenever no bytes are held.
                viewHolder.previewContainer.visibility = (if (this.imageBytes as ByteArray? == null) View.GONE else View.VISIBLE)
                val data = this.imageBytes as ByteArray?
                val imageView = viewHolder.imagePreview
                if (data != null) {
                    Glide.with(imageView).load(data).fitCenter().into(imageView)
                } else {
                    // Clearing when there are no bytes stops Glide from leaving a previous image
                    // in the view.
                    Glide.with(imageView).clear(imageView)
                }
            }
        }
    }

    fun isIdle(): Boolean {
        return !this.loading && !this.busy && !this.disposed
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
        // The flag is always stored, and the buttons are refreshed only while the holder is live.
        if (!this.disposed) updateButtons()
    }
}
