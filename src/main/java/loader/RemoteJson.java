package loader;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import n7.ConfigLoader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one JSON object of the app's remote settings from the remote base (the setting
 * garvenix.remote.base) and hands it to the main thread; without a base there is nothing to fetch.
 */
public final class RemoteJson {
    public interface Result {
        void onJson(JSONObject json);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RemoteJson() {
    }

    public static void get(String name, final Result result) {
        String base = System.getProperty(ConfigLoader.BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return;
        }
        CLIENT.newCall(new Request.Builder().url(base + "/" + name).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        return;
                    }
                    final JSONObject json = new JSONObject(r.body().string());
                    MAIN.post(() -> result.onJson(json));
                } catch (JSONException e) {
                    // not a settings object: nothing is handed on
                }
            }
        });
    }
}
