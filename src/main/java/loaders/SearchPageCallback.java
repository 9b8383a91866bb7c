package loaders;

import com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS;

import callbacks.PageCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Answer of a page of Site DS's search (kind 21): see PageCallback. */
public final class SearchPageCallback extends PageCallback {
    public SearchPageCallback(SearchActivity_DS owner, int[] attempts, OkHttpClient client, Request request, int kind) {
        super(owner, attempts, client, request, kind);
    }
}
