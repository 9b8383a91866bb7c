package app.download

import android.app.Application
import android.os.Environment
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.io.File

/**
 * A finished download is opened through the manifest's FileProvider, with the authority and the
 * folder DownloadService uses (app-specific Movies).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadsFileProviderTest {

    @Test
    fun finishedFileOpensThroughTheProvider() {
        val context = RuntimeEnvironment.getApplication()
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        dir.mkdirs()
        val file = File(dir, "Film_720p_7.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 8) + "ftyp".toByteArray()) }

        val uri = FileProvider.getUriForFile(context, "com.garvenix.orgss.provider", file)

        assertEquals("content://com.garvenix.orgss.provider/movies/Film_720p_7.mp4", uri.toString())
        // The viewer that the Open action starts reads the name and size through the provider.
        context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("Film_720p_7.mp4", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }
}
