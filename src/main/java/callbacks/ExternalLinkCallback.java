package callbacks;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

/** Answer of an external link Site DS's server screen resolved: see SourceResultCallback. */
public final class ExternalLinkCallback extends SourceResultCallback {
    public ExternalLinkCallback(Server_Activity_DS activity) {
        super(activity, null, 0);
    }
}
