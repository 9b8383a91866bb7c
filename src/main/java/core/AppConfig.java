package core;

import org.json.JSONObject;

/** The app's session settings that http.ConfigLoader reads; MyApplication keeps them as sessionHelper. */
public class AppConfig {
    /** The server MainActivity opens first, as a decimal index. */
    public String serverId;

    public AppConfig(JSONObject json) {
        serverId = json.optString("serverId", null);
    }
}
