package callbacks;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

/** Answer of an embed or player page read by Site DS's server screen: see SourceResultCallback. */
public final class PageResultCallback extends SourceResultCallback {
    public PageResultCallback(Server_Activity_DS activity, String url) {
        super(activity, url, 0);
    }
}
