package hb;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Answer of a site request that is sent again on failure, up to MAX_ATTEMPTS more times (attempts
 * counts them, shared with the screen); after the last, gaveUp lets the screen show its failure.
 */
public abstract class ResendCallback implements Callback {
    public static final int MAX_ATTEMPTS = 3;
    public final int[] attempts;
    public final OkHttpClient client;
    public final Request request;

    protected ResendCallback(int[] attempts, OkHttpClient client, Request request) {
        this.attempts = attempts;
        this.client = client;
        this.request = request;
    }

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (attempts[0] < MAX_ATTEMPTS) {
            attempts[0]++;
            client.newCall(request).enqueue(this);
            return;
        }
        gaveUp();
    }

    /** Runs once the request has failed after its last resend. */
    protected abstract void gaveUp();
}
