/*
 * Looks up saved media for a download item and, when none exists, falls back to a file on disk
 * whose path is the item's errorMessage field. The result is always a Pair with one of three
 * shapes: saved media with a null file, a null media with an existing regular file, or both null.
 * invoke creates a fresh instance and runs it at once with Unit, and nothing suspends.
 */
package app.download2;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.download.ChannelCopier;
import app.download.DownloadItem;
import app.download.SavedMediaInfo;

import java.io.File;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LoadCacheOrFile extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final DownloadItem item;

    public LoadCacheOrFile(Context context, DownloadItem downloadItem, Continuation completion) {
        super(2, completion);
        this.context = context;
        this.item = downloadItem;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new LoadCacheOrFile(this.context, this.item, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((LoadCacheOrFile) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        SavedMediaInfo savedMedia = ChannelCopier.findSavedMedia(this.context, this.item);
        File file = null;
        // The disk fallback is tried only when no saved media was found, so the two halves of the
        // Pair are never both non-null.
        if (savedMedia == null) {
            File candidate = new File(this.item.getErrorMessage());
            // A path that does not exist or that names a directory yields null rather than a File.
            if (!candidate.isFile()) {
                candidate = null;
            }
            file = candidate;
        }
        return new Pair(savedMedia, file);
    }
}
