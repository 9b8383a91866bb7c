/*
 * Turns an image the user picked into a small WebP avatar and uploads it. The URI is opened three
 * times on the IO dispatcher: once for the size only, once to decode a downsampled bitmap and once
 * to read the EXIF orientation. Any failure on that path yields null and an invalid-photo toast.
 * Otherwise the bytes, file name and MIME type go to the repository, and the result picks the
 * header refresh and toast.
 */
package app.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import app.artwork.ViewUtils
import app.auth.AuthSession
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ProfileActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun avatarUploadTask(activity: ProfileActivity, uri: Uri) {
    // Decode the picked image, apply its EXIF rotation, cap the long side at 512px and encode it as WebP.
    val normalized = withContext(Dispatchers.IO) {
        try {
            // This pass decodes bounds only, so no pixel memory is allocated; an unreadable or
            // missing stream leaves outWidth and outHeight non-positive and the result becomes
            // null.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val oriWidth = bounds.outWidth
            val oriHeight = bounds.outHeight
            if (oriWidth <= 0 || oriHeight <= 0) {
                null
            } else {
                var sampleSize = 1
                // sampleSize doubles while both halved sides stay at least 512, so the short side
                // stays at 512 or more; for a 4000x3000 image the loop stops at 4, giving
                // 1000x750.
                while (oriWidth / (sampleSize * 2) >= 512 && oriHeight / (sampleSize * 2) >= 512) sampleSize *= 2
                val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                val raw = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                if (raw == null) {
                    null
                } else {
                    val rotation = activity.contentResolver.openInputStream(uri)?.use { stream ->
                        val exif = ExifInterface(stream)
                        val tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                        // Orientation tags 3 and 4 map to 180 degrees, 6 and 7 to 90, and 5 and 8
                        // to 270; any other value, including the default 1 for a missing tag,
                        // gives 0.
                        when (tag) {
                            3, 4 -> 180
                            5, 8 -> 270
                            6, 7 -> 90
                            else -> 0
                        }
                    } ?: 0
                    val rotated = if (rotation != 0) {
                        Bitmap.createBitmap(
                            raw,
                            0,
                            0,
                            raw.width,
                            raw.height,
                            Matrix().apply { postRotate(rotation.toFloat()) },
                            true,
                        )
                    } else {
                        raw
                    }
                    val longSide = kotlin.math.max(rotated.width, rotated.height)
                    val finalBitmap = if (longSide <= 512) {
                        rotated
                    } else {
                        // Scales so the long side becomes 512: a 1000x750 bitmap uses ratio 0.512
                        // and becomes 512x384, and coerceAtLeast(1) keeps a very thin image from
                        // getting a zero side.
                        val ratio = 512.0f / longSide.toFloat()
                        Bitmap.createScaledBitmap(
                            rotated,
                            (rotated.width * ratio).toInt().coerceAtLeast(1),
                            (rotated.height * ratio).toInt().coerceAtLeast(1),
                            true,
                        )
                    }
                    val output = ByteArrayOutputStream()
                    // A false return from compress at quality 82 is also treated as an invalid
                    // photo.
                    if (finalBitmap.compress(Bitmap.CompressFormat.WEBP, 82, output)) {
                        Triple(output.toByteArray(), "avatar.webp", "image/webp")
                    } else {
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            null
        }
    }
    if (normalized == null) {
        activity.hasPendingChanges = false
        ViewUtils.showToast(activity, activity.getString(R.string.profile_error_photo_invalid))
    } else {
        // The upload runs after withContext returns, back on the caller's dispatcher.
        val result = RemoteRepository.uploadPhoto(normalized.first, normalized.second, normalized.third)
        activity.hasPendingChanges = false
        if (result.ok) {
            activity.bindUserHeader()
            AuthSession.notifyListeners()
            ViewUtils.showToast(activity, activity.getString(R.string.profile_toast_photo_updated))
        } else if (result.error == "session_expired") {
            AuthSession.signOut(activity)
            ViewUtils.showToast(activity, activity.getString(R.string.auth_session_expired))
        } else {
            ViewUtils.showToast(activity, ProfileActivity.localizeError(activity, result.error, R.string.profile_error_photo_upload))
        }
    }
}

/** avatarUploadTask as the block the image picker's result launches (ActivityCallbacks kind 5). */
class AvatarUploadTask(private val activity: ProfileActivity, private val uri: Uri) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = avatarUploadTask(activity, uri)
}
