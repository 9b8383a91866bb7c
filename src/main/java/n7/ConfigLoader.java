package n7;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import td.ConfigCallback;

/**
 * Fetches a remote text file and hands it, with the tag it was asked for, to a ConfigCallback on
 * the activity's UI thread. The system property "garvenix.remote.base" (a base URL such as
 * http://127.0.0.1:8080) points every fetch at base + "/" + host + path instead of the fixed URL.
 */
public class ConfigLoader {
    public static final String BASE_PROPERTY = "garvenix.remote.base";
    public final Activity activity;
    public final OkHttpClient client = new OkHttpClient();

    public ConfigLoader(Activity activity) {
        this.activity = activity;
    }

    public static String resolve(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return base + "/" + uri.getHost() + uri.getEncodedPath();
    }

    public void fetch(String url, final String tag, final ConfigCallback callback) {
        client.newCall(new Request.Builder().url(resolve(url)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> callback.onFailure(tag));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final boolean ok = response.isSuccessful();
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    response.close();
                    onFailure(call, e);
                    return;
                }
                response.close();
                activity.runOnUiThread(() -> {
                    if (ok) {
                        callback.onResponse(body, tag);
                    } else {
                        callback.onFailure(tag);
                    }
                });
            }
        });
    }
}
