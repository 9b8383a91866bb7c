// Stand-in for media3's FFmpeg decoder extension, FfmpegLibrary (no registry serves
// media3-decoder-ffmpeg, and its native part is built from source only). Whether FFmpeg decoding
// is there depends on its native library loading; none ships with this build, so nothing is
// reported as supported and the players keep their platform decoders.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.util.LibraryLoader;
import androidx.media3.common.util.UnstableApi;

@UnstableApi
public final class FfmpegLibrary {
    private static final LibraryLoader LOADER = new LibraryLoader("ffmpegJNI") {
        @Override
        protected void loadLibrary(String name) {
            System.loadLibrary(name);
        }
    };

    private FfmpegLibrary() {
    }

    /** Whether the native FFmpeg library loaded. */
    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }

    /** Whether the loaded FFmpeg library has a decoder for the MIME type. */
    public static boolean supportsFormat(String mimeType) {
        return isAvailable() && ffmpegHasDecoder(mimeType);
    }

    private static native boolean ffmpegHasDecoder(String mimeType);
}
