package tasks;

import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;

import hc.SiteDispatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import servercallbacks.UrlResultCallback;

/**
 * Background steps of Site JO's server screen. 29: the converted address of a server link is read
 * (page is the link it came from) and its sources are listed. 28: the request is sent on this
 * thread and the sources of its answer are listed.
 */
public final class TaskRunnable implements Runnable {
    public final int type;
    public final Server_Activity_JO activity;
    public final String page;
    public final String convertedUrl;
    public final OkHttpClient client;
    public final Request request;

    public TaskRunnable(int type, Server_Activity_JO activity, String page, String convertedUrl) {
        this.type = type;
        this.activity = activity;
        this.page = page;
        this.convertedUrl = convertedUrl;
        this.client = null;
        this.request = null;
    }

    public TaskRunnable(int type, Server_Activity_JO activity, OkHttpClient client, Request request) {
        this.type = type;
        this.activity = activity;
        this.page = null;
        this.convertedUrl = null;
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        if (type == 29) {
            extractor.SourceFetcher.get(convertedUrl, page, null, new UrlResultCallback(activity, convertedUrl, type));
            return;
        }
        String url = request.url().toString();
        try (Response r = client.newCall(request).execute()) {
            SiteDispatch.onSources(activity, r.isSuccessful() ? r.body().string() : null, url, type);
        } catch (java.io.IOException e) {
            SiteDispatch.onSources(activity, null, url, type);
        }
    }
}
