package app.codecs

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities

/** Lists the device's codecs and answers what each one supports. */
interface CodecProbe {
    fun getCodecCount(): Int
    fun getCodecInfo(index: Int): MediaCodecInfo
    fun isFormatSupported(feature: String?, codecCapabilities: CodecCapabilities?): Boolean
    fun isSecureAvcSupported(feature: String?, mimeType: String?, codecCapabilities: CodecCapabilities?): Boolean
    fun isFeatureDisabled(): Boolean
}
