package pe;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/** A page read by one of Server_Activity_SM's lookups; its sources are listed (SourceListener). */
public final class DnsCallback extends SourceListener {
    public DnsCallback(Server_Activity_SM activity, String url, int type) {
        super(activity, url, type);
    }
}
