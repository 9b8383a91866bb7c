package td;

import core.BaseActivity;

/** Hands what a ConfigLoader fetched to its screen: the text with its tag, or the failure. */
public class ConfigCallback {
    public final BaseActivity activity;

    public ConfigCallback(BaseActivity activity) {
        this.activity = activity;
    }

    public void onResponse(String response, String tag) {
        activity.handleResponse(response, tag);
    }

    public void onFailure(String tag) {
        activity.showNoInternet();
    }
}
