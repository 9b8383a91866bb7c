package callbacks;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

/** Answer of a hoster page read by Site DS's server screen: see SourceResultCallback. */
public final class LinkResultCallback extends SourceResultCallback {
    public LinkResultCallback(Server_Activity_DS activity, String url, int kind) {
        super(activity, url, kind);
    }
}
