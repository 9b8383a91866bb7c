package f3;

/** Sends a HeaderRequestBuilder (see RequestExecutor). */
public class HeaderRequest extends RequestExecutor {
    public HeaderRequest(HeaderRequestBuilder builder) {
        super(builder);
    }
}
