package callbacks;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import hc.SitePages;

import http.ConfigLoader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Site DS's server screen. As ConfigLoader's listener: the session settings are kept on the
 * application and set on the screen. As the answer of the episode's post: each source named in
 * it is listed; one on the qiwi or pixel hosts (their prefixes are server settings) is converted
 * first. An answer that can't be had shows the retry row.
 */
public final class ResponseCallback implements ConfigLoader.Listener, Callback {
    public final Server_Activity_DS activity;

    public ResponseCallback(Server_Activity_DS activity) {
        this.activity = activity;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) activity.getApplication()).sessionHelper = config;
        activity.applyConfig(config);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        activity.onConfigFailed();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            String page = call.request().url().toString();
            for (String link : SitePages.sources(r.body().string(), page)) {
                if (activity.qiwiPrefix != null && link.startsWith(activity.qiwiPrefix)) {
                    Server_Activity_DS.convertQiwiUrl(activity, link);
                } else if (activity.pixelPrefix != null && link.startsWith(activity.pixelPrefix)) {
                    Server_Activity_DS.convertPixelUrl(activity, link);
                } else {
                    SourceResultCallback.add(activity, link, activity.referer != null ? activity.referer : page);
                }
            }
            SourceResultCallback.show(activity);
        }
    }
}
