package helpers;

import android.app.Activity;

import callback.SourceCallback;

/**
 * Answer of a Server_Activity_BO lookup that is made with a second address beside the page (the
 * referer or the page the address was converted from): the sources on the page read are listed,
 * sent with the first address as their referer.
 */
public final class RefererCallback extends SourceCallback {
    public final String other;

    public RefererCallback(Activity owner, String url, String other, int type) {
        super(owner, url, type);
        this.other = other;
    }
}
