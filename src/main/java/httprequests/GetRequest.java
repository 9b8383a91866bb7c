package httprequests;

import f3.RequestExecutor;

/** Sends a RequestBuilder's GET (see f3.RequestExecutor); the page's text goes to the listener. */
public class GetRequest extends RequestExecutor {
    public GetRequest(RequestBuilder request) {
        super(request);
    }

    public final void send(Listener listener) {
        execute(listener);
    }
}
