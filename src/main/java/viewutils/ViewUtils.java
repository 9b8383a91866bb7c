package viewutils;

import android.view.View;

import httprequests.RequestBuilder;

/** What Site SO's server screen names ViewUtils: the window insets (j1.ViewUtils) and a request with one header. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void applyInsetPadding(int mode, View view) {
        j1.ViewUtils.applyInsets(mode, view);
    }

    public static RequestBuilder requestWithHeader(String url, String name, String value) {
        RequestBuilder request = new RequestBuilder(url);
        request.header(name, value);
        return request;
    }
}
