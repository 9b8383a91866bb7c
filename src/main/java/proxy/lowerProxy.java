package proxy;

import callbacks.ProxyCallback;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/** Answers the proxy's challenge for a site screen with the screen's proxy user and password. */
public final class lowerProxy implements Authenticator {
    public final Object owner;
    public final int type;

    public lowerProxy(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        return new ProxyCallback(owner, type).authenticate(route, response);
    }
}
