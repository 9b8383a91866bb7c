package gd;

import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

import hc.SiteDispatch;

import java.io.IOException;

import hb.ResendCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Kind 21: Server_Activity_SM's server settings (server_web_sm.json), asked again on failure up
 * to three more times (attempts, shared by the screen), then the retry row shows. Each setting is
 * set on the screen's text field of its name (SiteDispatch.setFields); the episode's page is then
 * read through the proxy.
 */
public final class ResponseCallback extends ResendCallback {
    public final Server_Activity_SM activity;
    public final int type;

    public ResponseCallback(Server_Activity_SM activity, int[] attempts, OkHttpClient client, Request request, int type) {
        super(attempts, client, request);
        this.activity = activity;
        this.type = type;
    }

    @Override
    protected void gaveUp() {
        activity.runOnUiThread(() -> {
            activity.progressView.setVisibility(View.GONE);
            Server_Activity_SM.showRetry(activity);
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            body = r.body().string();
        }
        if (SiteDispatch.setFields(activity, body)) {
            activity.loadProxyRequest(activity.detailUrl);
        }
    }
}
