/*
 * Runs one of three cleanup actions, chosen by kind, on the two objects given at construction, and
 * returns Unit.INSTANCE in every case. Kind 0 is registered by DownloadExecutor.runDownloadCheck
 * to tear down a download check when its continuation is cancelled.
 */
package app.download;

import app.jobs.BaseActivity;

import ads.client.DispatchTask;


import kotlin.Unit;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.functions.Function1;

import okhttp3.Call;

import java.net.HttpURLConnection;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CancelAction implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public CancelAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object cause) {
        Unit unit = Unit.INSTANCE;
        Object firstValue = this.first;
        Object secondValue = this.second;
        switch (this.kind) {
            case 0:
                Throwable error = (Throwable) cause;
                ThreadPoolExecutor threadPoolExecutor = DownloadExecutor.checkExecutor;
                MediaDownloader mediaDownloader = (MediaDownloader) firstValue;
                try {
                    mediaDownloader.getCancelled().set(true);
                    // getAndSet(null) takes the connection and clears the holder in one atomic
                    // step, so two cancellations cannot both get the same connection to
                    // disconnect.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) ((AtomicReference) mediaDownloader.getActiveConnection()).getAndSet(null);
                    if (httpURLConnection != null) {
                        // The disconnect runs on checkExecutor, not on the cancelling thread. If
                        // that pool's single thread is busy and its queue of 8 is full, the
                        // discard policy drops the task.
                        DownloadExecutor.checkExecutor.execute(new ConnectionDisconnector(mediaDownloader, httpURLConnection, 0));
                    }
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
                ThreadPoolExecutor threadPoolExecutor2 = DownloadExecutor.checkExecutor;
                FutureTask futureTask = (FutureTask) secondValue;
                // This sits in its own try, so a failure while disconnecting still lets the future
                // be cancelled; cancel(true) interrupts the thread running it.
                try {
                    futureTask.cancel(true);
                } catch (Throwable e) {
                    kotlin.ResultKt.createFailure(e);
                }
                return unit;
            // Kind 1 cancels the DataSource and then removes it from the fetcher's calls
            // collection.
            case 1:
                ((Call) firstValue).cancel();
                ((java.util.Collection) secondValue).remove((Call) firstValue);
                return unit;
            // Every other kind posts a DispatchTask(29, dialog) to the activity's UI thread rather
            // than acting on the calling thread.
            default:
                DispatchTask dispatchTask = new DispatchTask(29, (BottomSheetDialog) secondValue);
                ((BaseActivity) firstValue).runOnUiThread(dispatchTask);
                return unit;
        }
    }
}
