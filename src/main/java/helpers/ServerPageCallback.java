package helpers;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import http.ConfigLoader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Server_Activity_BO's answers: the loaded config is kept on the application and set on the
 * screen; a page read through the proxy is opened in the screen's hidden WebView (whose client
 * lists what it finds). A page that can't be read shows the retry row.
 */
public final class ServerPageCallback implements ConfigLoader.Listener, Callback {
    public final Server_Activity_BO owner;

    public ServerPageCallback(Server_Activity_BO owner) {
        this.owner = owner;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) owner.getApplication()).sessionHelper = config;
        owner.applyCachedConfig(config);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        owner.runOnUiThread(() -> Server_Activity_BO.showRetryView(owner));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            String body = r.body().string();
            String url = r.request().url().toString();
            owner.runOnUiThread(() -> owner.hiddenWebView.loadDataWithBaseURL(url, body, "text/html", "utf-8", null));
        }
    }
}
