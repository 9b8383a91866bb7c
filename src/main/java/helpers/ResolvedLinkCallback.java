package helpers;

import android.app.Activity;

import callback.SourceCallback;

/**
 * Answer of one of Server_Activity_BO's source lookups (kind = the lookup): the sources on the page
 * read are listed on the screen, as for every site's server page (see callback.SourceCallback).
 */
public final class ResolvedLinkCallback extends SourceCallback {
    public ResolvedLinkCallback(Activity owner, String url, int type) {
        super(owner, url, type);
    }
}
