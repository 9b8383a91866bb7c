package f3;

/** A GET request with headers (see j1.ViewUtils.withHeader). */
public class HeaderRequestBuilder extends RequestConfig {
    public HeaderRequestBuilder(String url) {
        super(url);
    }
}
