/*
 * Holds stateless helpers for the player and its popups: an on-screen visibility test and a
 * movement test built on it, a PNG prefix validator, intent builders for PlayerActivity, a
 * one-shot popup listener teardown, and a dp conversion. parsePngState walks the buffer with
 * readUint32 and reports whether the caller has a plain non-PNG stream, a broken one, a complete
 * image, or needs a given number of bytes. The only mutable field is the volatile timestamp.
 */
package app.playback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.IBinder
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.LifecycleOwner
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.zip.CRC32
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import ui.filter.PopupLifecycleObserver

object PlayerUtils {

    @JvmField
    @Volatile
    var lastTimestamp: Long = 0L

    /**
     * The standard eight-byte signature that every PNG file begins with.
     */
    val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    private const val MAX_PNG_ANALYSIS_BYTES = 16 * 1024
    private const val MAX_PNG_CHUNKS = 64

    /**
     * Returns true only when the view is attached, shown, and has a visible global rect with
     * non-zero width and height.
     */
    fun isVisibleOnScreen(view: View): Boolean {
        if (view.isAttachedToWindow && view.isShown) {
            val rect = Rect()
            if (view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) {
                return true
            }
        }
        return false
    }

    // Validates a PNG prefix chunk by chunk, including each chunk's CRC.
    fun parsePngState(availableBytes: Int, bytes: ByteArray): BufferResult {
        // The window is the smaller of the 16 KiB cap and the buffer, so a 100-byte buffer with
        // availableBytes 200 is INVALID.
        val inspected = minOf(MAX_PNG_ANALYSIS_BYTES, bytes.size)
        if (availableBytes < 0 || availableBytes > inspected) {
            return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
        }
        // Fewer than 8 bytes returns NEED_MORE with 8, the signature length.
        if (availableBytes < PNG_SIGNATURE.size) {
            return BufferResult(MediaPrefixType.NEED_MORE, PNG_SIGNATURE.size, 0, 0)
        }
        // A signature mismatch means the data is not a PNG at all, so the result is PLAIN rather
        // than INVALID.
        for (index in PNG_SIGNATURE.indices) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                return BufferResult(MediaPrefixType.PLAIN, 0, 0, 0)
            }
        }

        var offset = PNG_SIGNATURE.size
        var chunks = 0
        var sawIdat = false
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the header
        // ends at offset + 8 and the chunk at offset + 12 + length.
        while (chunks < MAX_PNG_CHUNKS) {
            val headerEnd = offset + 8
            // A header beyond the cap can never be inspected, so the result is INVALID rather than
            // a request for more bytes.
            if (headerEnd > MAX_PNG_ANALYSIS_BYTES) {
                return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
            }
            if (availableBytes < headerEnd) {
                return BufferResult(MediaPrefixType.NEED_MORE, headerEnd, 0, 0)
            }
            val declaredLength = readUint32(offset, bytes)
            // The check is done on the Long before toInt, so a huge declared length cannot
            // overflow. At offset 8, the largest accepted data length is 16384 - 8 - 12 = 16364.
            if (declaredLength > MAX_PNG_ANALYSIS_BYTES - offset - 12) {
                return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
            }
            val dataLength = declaredLength.toInt()
            val chunkEnd = offset + 12 + dataLength
            // NEED_MORE reports the exact byte count that ends this chunk, so the caller can wait
            // for that many bytes.
            if (availableBytes < chunkEnd) {
                return BufferResult(MediaPrefixType.NEED_MORE, chunkEnd, 0, 0)
            }

            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            // The type must be four ASCII letters. The first chunk must be IHDR with 13 data
            // bytes, and IHDR may not appear again.
            if (!type.all { (it in 'A'..'Z' || it in 'a'..'z') } ||
                (chunks == 0 && (type != "IHDR" || declaredLength != 13L)) ||
                (chunks > 0 && type == "IHDR")
            ) {
                return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
            }
            val crc = CRC32()
            // The CRC covers the type and the data but not the length, and is compared with the
            // chunk's last four bytes.
            crc.update(bytes, offset + 4, 4 + dataLength)
            if (crc.value != readUint32(chunkEnd - 4, bytes)) {
                return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
            }
            if (type == "IDAT") {
                sawIdat = true
            }
            if (type == "IEND") {
                // IEND must be empty and must follow at least one IDAT. COMPLETE reports the
                // length through IEND's CRC.
                if (declaredLength != 0L || !sawIdat) {
                    return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
                }
                return BufferResult(MediaPrefixType.COMPLETE, 0, chunkEnd, 0)
            }
            chunks += 1
            offset = chunkEnd
        }
        // 64 chunks without an IEND are treated as INVALID.
        return BufferResult(MediaPrefixType.INVALID, 0, 0, 0)
    }

    /**
     * Reads four bytes big-endian as an unsigned value in a Long. Masking with 0xFF keeps a byte
     * 0x80 at 128 instead of -128.
     */
    fun readUint32(offset: Int, bytes: ByteArray): Long {
        var value = 0L
        for (index in 0..3) {
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xFFL)
        }
        return value
    }

    fun buildPlayerIntent(
        context: Context,
        postId: String,
        episodeId: String,
        title: String,
        image: String,
        isChannel: Boolean,
        startIndex: Int,
        carryOn: Boolean,
        preferQuality: String
    ): Intent {
        // All arguments become extras under fixed string keys, so PlayerActivity must read the
        // same names.
        return Intent(context, PlayerActivity::class.java)
            .putExtra("post_id", postId)
            .putExtra("episode_id", episodeId)
            .putExtra("title", title)
            .putExtra("image", image)
            .putExtra("is_channel", isChannel)
            .putExtra("start_index", startIndex)
            .putExtra("carry_on", carryOn)
            .putExtra("prefer_quality", preferQuality)
    }



    fun buildTrailerIntent(context: Context?, directUrl: String?, title: String): Intent {
        // A trailer uses the fixed post_id "trailer" plus a direct URL; a null context or URL is
        // passed straight to Intent.
        return Intent(context, PlayerActivity::class.java)
            .putExtra("post_id", "trailer")
            .putExtra("direct_url", directUrl)
            .putExtra("title", title)
    }

    fun removeLayoutListeners(
        removed: Ref.BooleanRef,
        owner: LifecycleOwner,
        closer: PopupLifecycleObserver,
        anchor: View,
        attachListener: ViewAttachListener,
        observer: ViewTreeObserver,
        latestObserver: PopupLayoutListener,
        latestScrollListener: PopupScrollDismisser,
        stopTracking: PlayerStateSupplier
    ) {
        // The shared flag makes teardown one-shot: a repeat call returns here, so stopTracking
        // runs at most once per flag.
        if (removed.element) return
        removed.element = true
        owner.lifecycle.removeObserver(closer)
        anchor.removeOnAttachStateChangeListener(attachListener)
        // Removing listeners from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, so those two removals are skipped for a dead observer.
        if (observer.isAlive) {
            observer.removeOnGlobalLayoutListener(latestObserver)
            observer.removeOnScrollChangedListener(latestScrollListener)
        }
        stopTracking()
    }

    fun dpToPx(activity: Activity, dp: Int): Int {
        // The value is rounded, not truncated: 16 dp at density 2.75 gives 44 px.
        return (dp * activity.resources.displayMetrics.density).roundToInt()
    }

    @JvmStatic
    fun hasViewMoved(
        view: View,
        token: IBinder,
        width: Int,
        height: Int,
        direction: Int,
        activity: Activity,
        orientation: Int,
        screenLocation: IntArray,
        windowFrame: Rect
    ): Boolean {
        // Any difference from the captured snapshot counts as movement. This covers visibility,
        // window token identity, size, layout direction, orientation, screen position and visible
        // frame, and the checks that need no allocation run first.
        if (!isVisibleOnScreen(view) || view.windowToken !== token) return true
        if (view.width != width || view.height != height || view.layoutDirection != direction) return true
        if (activity.resources.configuration.orientation != orientation) return true
        val currentScreen = IntArray(2)
        view.getLocationOnScreen(currentScreen)
        val currentWindow = Rect()
        view.getWindowVisibleDisplayFrame(currentWindow)
        return currentScreen[0] != screenLocation[0] ||
            currentScreen[1] != screenLocation[1] ||
            currentWindow != windowFrame
    }

}
