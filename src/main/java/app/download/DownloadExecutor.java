/*
 * Owns two fixed-size thread pools and connects a blocking download check to a cancellable
 * continuation. The check runs as a FutureTask on downloadExecutor and reports through the
 * continuation it is given. Cancelling the continuation runs CancelAction, which disconnects the
 * connection and cancels the task.
 */
package app.download;

import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import callables.DispatchingCallable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DownloadExecutor {
    public static final ThreadPoolExecutor checkExecutor;
    public static final ThreadPoolExecutor downloadExecutor;

    static {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // One thread and a queue of 8; further tasks are dropped silently by DiscardPolicy.
        checkExecutor = new ThreadPoolExecutor(1, 1, 30L, timeUnit, new ArrayBlockingQueue(8), new DownloadThreadFactory(0), new ThreadPoolExecutor.DiscardPolicy());
        // Two threads and a queue of 4. With both threads busy and 4 tasks waiting, a seventh
        // execute throws RejectedExecutionException from AbortPolicy, which runDownloadCheck
        // catches.
        downloadExecutor = new ThreadPoolExecutor(2, 2, 30L, timeUnit, new ArrayBlockingQueue(4), new DownloadThreadFactory(1), new ThreadPoolExecutor.AbortPolicy());
    }

    public static Object runDownloadCheck(DownloadSelection selection, Continuation downloadAction) {
        CancellableContinuationImpl cancellableContinuation = new CancellableContinuationImpl(IntrinsicsKt.intercepted(downloadAction), 1);
        cancellableContinuation.initCancellability();
        MediaDownloader mediaDownloader = new MediaDownloader();
        FutureTask futureTask = new FutureTask(new DispatchingCallable(mediaDownloader, selection, cancellableContinuation, 4));
        cancellableContinuation.invokeOnCancellation(new CancelAction(mediaDownloader, 0, futureTask));
        try {
            downloadExecutor.execute(futureTask);
        } catch (Exception unused) {
            // The pool is saturated: fail the check instead of waiting.
            if (cancellableContinuation.isActive()) {
                cancellableContinuation.resumeWith(kotlin.ResultKt.createFailure(new PlaybackException("download_check_busy")));
            }
        }
        Object result = cancellableContinuation.getResult();
        return result;
    }
}
