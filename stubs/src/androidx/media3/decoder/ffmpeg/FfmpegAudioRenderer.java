// Stand-in for media3's FFmpeg decoder extension, FfmpegAudioRenderer (no registry serves
// media3-decoder-ffmpeg): an audio renderer that decodes through FFmpeg. It takes a format only
// when the native FFmpeg library loaded and decodes it; none ships with this build, so it takes
// none and the player falls back to its other audio renderers.
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

@UnstableApi
public final class FfmpegAudioRenderer
        extends DecoderAudioRenderer<Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException>> {

    public FfmpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "FfmpegAudioRenderer";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        String mimeType = format.sampleMimeType;
        if (mimeType == null || !MimeTypes.isAudio(mimeType) || !FfmpegLibrary.supportsFormat(mimeType)) {
            return C.FORMAT_UNSUPPORTED_TYPE;
        }
        return format.cryptoType != C.CRYPTO_TYPE_NONE ? C.FORMAT_UNSUPPORTED_DRM : C.FORMAT_HANDLED;
    }

    @Override
    protected Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException> createDecoder(Format format, CryptoConfig cryptoConfig) throws FfmpegDecoderException {
        // Only reached for a format supportsFormatInternal took, which needs the native library.
        throw new FfmpegDecoderException("No FFmpeg decoder for " + format.sampleMimeType + " in this build");
    }

    @Override
    protected Format getOutputFormat(Decoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException> decoder) {
        throw new IllegalStateException("No FFmpeg decoder is ever created in this build");
    }
}
