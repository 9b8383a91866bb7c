package codec

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/** What a codec is made and configured with: which codec, the format, where it draws, its crypto. */
class CodecConfig(
    @JvmField val info: MediaCodecInfo,
    @JvmField val format: MediaFormat,
    @JvmField val surface: Surface?,
    @JvmField val crypto: MediaCrypto?,
)
