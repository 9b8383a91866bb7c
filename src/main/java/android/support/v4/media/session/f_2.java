package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class f_2 {
    public final Object b = new Object();
    public final ArrayList c = new ArrayList<>();
    public final HashMap d = new HashMap<>();
    public final MediaSessionCompat$Token e;
    public final MediaController a;

    public f_2(Context context, MediaSessionCompat$Token mediaSessionCompat$Token) {
        this.e = mediaSessionCompat$Token;
        this.a = new MediaController(context, (MediaSession.Token) mediaSessionCompat$Token.I);
        if (mediaSessionCompat$Token.a() == null) {
            MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver receiver = new MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver(null);
            receiver.H = new WeakReference<>(this);
            this.a.sendCommand("android.support.v4.media.session.command.GET_EXTRA_BINDER", null, receiver);
        }
    }

    public final void a() {
        if (this.e.a() == null) {
            return;
        }
        ArrayList callbacks = this.c;
        Iterator iterator = callbacks.iterator();
        if (!iterator.hasNext()) {
            callbacks.clear();
            return;
        }
        if (iterator.next() == null) {
            e_2 stub = new e_2();
            this.d.put(null, stub);
            throw null;
        }
        throw new ClassCastException();
    }
}
