/*
 * Lets a ValueEncoder emit its value through ProtoEncoder under the field and skipDefault that
 * ProtoEncoder set just before the call. Strings go through encodeValue, and booleans become
 * varint 1 or 0.
 */
package proto;

import encoding.EncodingException;
import encoding.FieldDescriptor;
import encoding.ValueEncoderContext;

import java.io.IOException;

public final class ValueContext implements ValueEncoderContext {
    public final ProtoEncoder encoder;
    public FieldDescriptor field;
    public boolean written = false;
    public boolean skipDefault = false;

    public ValueContext(ProtoEncoder protoEncoder) {
        this.encoder = protoEncoder;
    }

    @Override
    public final ValueEncoderContext add(String str) throws IOException {
        // Only one value may be added per use. The flag is set before encoding, so any second add
        // throws EncodingException.
        if (!written) {
            written = true;
            encoder.encodeValue(field, str, skipDefault);
            return this;
        }
        throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws IOException {
        if (!written) {
            written = true;
            encoder.encodeIntField(field, value ? 1 : 0, skipDefault);
            return this;
        }
        throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
    }
}
