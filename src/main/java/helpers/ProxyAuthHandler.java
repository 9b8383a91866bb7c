package helpers;

import androidx.annotation.Nullable;

import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the challenge of Server_Activity_BO's proxy with the token of the config (sourceToken);
 * a challenge already answered, or no token, is given up.
 */
public final class ProxyAuthHandler implements Authenticator {
    public final Server_Activity_BO owner;
    public final int type;

    public ProxyAuthHandler(Server_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) {
        if (owner.sourceToken == null || response.request().header("Proxy-Authorization") != null) {
            return null;
        }
        return response.request().newBuilder().header("Proxy-Authorization", owner.sourceToken).build();
    }
}
