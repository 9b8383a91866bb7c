package download;

import android.webkit.DownloadListener;

import ec.WebClientHandler;

import hc.SiteDispatch;

/**
 * A file that an off-screen server page offers for download is a source of the screen that loaded
 * the page.
 */
public final class DownloadListenerImpl implements DownloadListener {
    public final WebClientHandler client;
    public final int type;

    public DownloadListenerImpl(WebClientHandler client, int type) {
        this.client = client;
        this.type = type;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        SiteDispatch.onSource((android.app.Activity) client.owner, url, client.webView.getUrl());
        ((com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) client.owner).postUi();
    }
}
