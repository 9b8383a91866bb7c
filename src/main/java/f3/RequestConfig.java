package f3;

/**
 * One GET request of a site screen: the address and the user agent sent with it.
 */
public class RequestConfig {
    public final String url;
    public String userAgent;
    public String referer;

    public RequestConfig(String url) {
        this.url = url;
    }
}
