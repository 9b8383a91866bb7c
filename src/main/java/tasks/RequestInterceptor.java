package tasks;

/** The episode screen's requests: a browser's user agent, as pe.ProxyInterceptor. */
public final class RequestInterceptor extends pe.ProxyInterceptor {
    public RequestInterceptor(int type) {
        super(type);
    }
}
