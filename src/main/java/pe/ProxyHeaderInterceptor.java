package pe;

/** The search screen's requests: a browser's user agent, as ProxyInterceptor. */
public final class ProxyHeaderInterceptor extends ProxyInterceptor {
    public ProxyHeaderInterceptor(int type) {
        super(type);
    }
}
