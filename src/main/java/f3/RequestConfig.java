package f3;

/**
 * One GET request of a site screen: the address and the user agent sent with it, and any further
 * headers.
 */
public class RequestConfig {
    public final String url;
    public String userAgent;
    public String referer;
    public final java.util.LinkedHashMap<String, String> headers = new java.util.LinkedHashMap<>();

    public RequestConfig(String url) {
        this.url = url;
    }

    public final RequestConfig header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
