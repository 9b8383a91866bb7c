package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

/*
 * Stand-in for the FFmpeg extension's audio renderer state, under the name the app's code uses
 * (no FFmpeg library ships here): Y hands its audio events to a listener on a handler's thread,
 * p0 marks a position discontinuity and v0 the end of the sink's stream.
 */
public final class b_2 {
    public final Dispatcher Y;
    public boolean p0;
    public boolean v0;

    public b_2(@Nullable Handler handler, @Nullable AudioRendererEventListener listener) {
        this.Y = new Dispatcher(handler, listener);
    }

    /** Where the renderer's audio events go: the listener, called on the handler's thread. */
    public static final class Dispatcher {
        @Nullable public final Handler handler;
        @Nullable public final AudioRendererEventListener listener;

        public Dispatcher(@Nullable Handler handler, @Nullable AudioRendererEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }
}
