package http;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** A form body (application/x-www-form-urlencoded) of names and values already encoded (encoding.UrlEncoder). */
public final class FormBody extends RequestBody {
    private static final MediaType CONTENT_TYPE = MediaType.get("application/x-www-form-urlencoded");
    public final List<String> encodedNames;
    public final List<String> encodedValues;

    public FormBody(List<String> encodedNames, List<String> encodedValues) {
        this.encodedNames = encodedNames;
        this.encodedValues = encodedValues;
    }

    @Override
    public MediaType contentType() {
        return CONTENT_TYPE;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        for (int i = 0; i < encodedNames.size(); i++) {
            if (i > 0) {
                sink.writeUtf8("&");
            }
            sink.writeUtf8(encodedNames.get(i)).writeUtf8("=").writeUtf8(encodedValues.get(i));
        }
    }
}
