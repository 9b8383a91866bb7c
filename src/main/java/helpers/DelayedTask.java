package helpers;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

/** A Server_Activity_BO lookup asked again after a pause (kind 3: the address's sources are read). */
public final class DelayedTask implements Runnable {
    public final Server_Activity_BO owner;
    public final String target;
    public final int type;

    public DelayedTask(Server_Activity_BO owner, String target, int type) {
        this.owner = owner;
        this.target = target;
        this.type = type;
    }

    @Override
    public void run() {
        extractor.SourceFetcher.get(target, null, null, new StreamLinkCallback(owner, target, type));
    }
}
