package servercallbacks;

import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the HTTP proxy's challenge for Site SO's server screen with the proxy user and password
 * of its settings; a challenge already answered is given up.
 */
public final class ProxyAuthenticator implements Authenticator {
    public final Server_Activity_SO activity;
    public final int type;

    public ProxyAuthenticator(Server_Activity_SO activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        if (response.request().header("Proxy-Authorization") != null) {
            return null;
        }
        return response.request().newBuilder()
                .header("Proxy-Authorization", Credentials.basic(activity.proxyUser, activity.proxyPassword)).build();
    }
}
