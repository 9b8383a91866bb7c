package requests;

import android.app.Activity;

import okhttp3.OkHttpClient;

import servercallbacks.UrlResultCallback;

/** A server page Site JO's server screen read with its cookie and client: its sources are listed. */
public final class PageFetchCallback extends UrlResultCallback {
    public final OkHttpClient client;

    public PageFetchCallback(Activity owner, OkHttpClient client, String url) {
        super(owner, url, 0);
        this.client = client;
    }
}
