package helpers;

import android.app.Activity;

import callback.SourceCallback;

/** Answer of Server_Activity_BO's host link lookup: the sources on the host's page are listed. */
public final class HostLinkCallback extends SourceCallback {
    public HostLinkCallback(Activity owner) {
        super(owner, null, 0);
    }
}
