package servercallbacks;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import core.AppConfig;

import http.ConfigLoader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Site SO's server screen. As ConfigLoader's listener: the session settings are kept on the
 * application and applied. As the answer of a page read for the WebView: the page is opened in
 * the screen's off-screen WebView (its client hands the loaded page to the JsBridge); a page that
 * can't be read adds no source.
 */
public final class ResponseHandler implements ConfigLoader.Listener, Callback {
    public final Server_Activity_SO activity;

    public ResponseHandler(Server_Activity_SO activity) {
        this.activity = activity;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) activity.getApplication()).sessionHelper = config;
        activity.applySettings(config);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Server_Activity_SO.refreshOnUiThread(activity);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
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
