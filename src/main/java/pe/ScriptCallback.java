package pe;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

/** A script Server_Activity_SM read: the sources named in it are listed (SourceListener). */
public final class ScriptCallback extends SourceListener {
    public ScriptCallback(Server_Activity_SM activity) {
        super(activity, activity.detailUrl, 0);
    }
}
