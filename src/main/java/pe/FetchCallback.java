package pe;

import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

import core.AppConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Server_Activity_SM's session settings, loaded when the app had none: kept on the application
 * and applied. Also the page the screen reads for its off-screen WebView, which is opened there
 * (its client and script interface list the sources).
 */
public final class FetchCallback implements http.ConfigLoader.Listener, Callback {
    public final Server_Activity_SM activity;

    public FetchCallback(Server_Activity_SM activity) {
        this.activity = activity;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) activity.getApplication()).sessionHelper = config;
        activity.applyConfig(config);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Server_Activity_SM.refreshOnUiThread(activity);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String url = call.request().url().toString();
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            String body = r.body().string();
            activity.runOnUiThread(() -> activity.webView.loadDataWithBaseURL(url, body, "text/html", "utf-8", null));
        }
    }
}
