package listeners;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;
import core.AppData;

import fragments.ServerFragment;

import http.ConfigLoader;

import loader.RetryFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen's remote answers. Mode 0: the session settings, kept by the application (the
 * body shown lists its sections from them).
 * Mode 1: the main-screen notice (JSON with "id", "features" and "direct"), shown in the update
 * dialog unless the notice with that id was dismissed with back. Mode 2: the server list, kept by
 * the application and applied to the server sheet.
 */
public class ServerListener implements ConfigLoader.Listener, RetryFetcher.Listener, Response.Listener<String> {
    public final MainActivity activity;
    public final int mode;

    public ServerListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) activity.getApplication()).sessionHelper = config;
        // The body shown before the settings came lists its sections now.
        Fragment body = activity.getSupportFragmentManager().findFragmentById(R.id.body_container);
        if (body instanceof ServerFragment && body.isResumed()) {
            ((ServerFragment) body).show();
        }
    }

    @Override
    public void onServerList(AppData data) {
        ((MyApplication) activity.getApplication()).timeTracker = data;
        activity.applyServerList(data);
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject notice = new JSONObject(response);
            String id = notice.optString("id");
            SharedPreferences prefs = activity.getSharedPreferences("MyPrefs", MainActivity.MODE_PRIVATE);
            if (id.isEmpty() || prefs.getBoolean(id, false)) {
                return;
            }
            activity.dismissedKey = id;
            activity.showUpdateDialog();
            activity.dialogFeaturesText.setText(notice.optString("features"));
            activity.directDownloadText.setText(notice.optString("direct"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
