package dc;

import f3.RequestExecutor;

/** A page read with a header (kind: the lookup; loader: the one that sent it), handed to the listener. */
public final class StringResponseHandler implements RequestExecutor.Listener {
    public final int kind;
    public final Object loader;
    public final String url;
    public final RequestExecutor.Listener listener;

    public StringResponseHandler(int kind, Object loader, String url, RequestExecutor.Listener listener) {
        this.kind = kind;
        this.loader = loader;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onResult(String body) {
        listener.onResult(body);
    }

    @Override
    public void onError(Exception e) {
        listener.onError(e);
    }
}
