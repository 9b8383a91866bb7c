// Stand-in for media3's FFmpeg decoder extension, FfmpegDecoderException: a failure of FFmpeg
// decoding.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.DecoderException;

@UnstableApi
public final class FfmpegDecoderException extends DecoderException {
    public FfmpegDecoderException(String message) {
        super(message);
    }
}
