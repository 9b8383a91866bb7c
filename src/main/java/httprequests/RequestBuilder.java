package httprequests;

import f3.RequestConfig;

/** A GET request of Site SO's server screen (see f3.RequestConfig). */
public class RequestBuilder extends RequestConfig {
    public RequestBuilder(String url) {
        super(url);
    }
}
