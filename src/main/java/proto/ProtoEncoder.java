/*
 * Serializes objects into protobuf wire format on the current output stream. encodeValue picks the
 * wire type from the runtime class: strings and byte arrays are length-delimited, Double is
 * fixed64, Float is fixed32, and other numbers, booleans and enums are varints. Collections repeat
 * the field, maps become one nested entry message each, and other objects become nested messages
 * through a registered ObjectEncoder, a ValueEncoder or the fallback. Field numbers come from each
 * FieldDescriptor's ProtobufField property, and a missing one throws EncodingException. Nested
 * messages are encoded twice, first into a ByteCounter to learn their length, so out is swapped
 * and then restored.
 */
package proto;

import com.google.android.gms.internal.ads.uA;

import encoding.Encoder;
import encoding.EncodingException;
import encoding.FieldDescriptor;
import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;
import encoding.ValueEncoder;
import encoding.builtin.BuiltinEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ProtoEncoder implements ObjectEncoderContext {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Carries ProtobufField tag 1 under the name key, matching the key slot of the protobuf
     * map-entry layout; VALUE_FIELD below uses tag 2.
     */
    public static final FieldDescriptor KEY_FIELD = new FieldDescriptor(
            "key",
            uA.q(uA.p(ProtobufField.class, new ProtobufFieldImpl(1)))
    );

    public static final FieldDescriptor VALUE_FIELD = new FieldDescriptor(
            "value",
            uA.q(uA.p(ProtobufField.class, new ProtobufFieldImpl(2)))
    );

    /**
     * Applied to every Map.Entry by encodeValue, so each entry of a map field becomes its own
     * nested message.
     */
    public static final BuiltinEncoder MAP_ENTRY_ENCODER = new BuiltinEncoder(1);

    /**
     * Looked up by exact runtime class, so a subclass of a registered type does not match its
     * parent's encoder.
     */
    public final HashMap objectEncoders;
    public final HashMap valueEncoders;

    public final BuiltinEncoder fallbackEncoder;

    public ProtoEncoder(ByteArrayOutputStream output, HashMap objectEncoders, HashMap valueEncoders, BuiltinEncoder fallbackEncoder) {
        this.out = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * One instance is reused for every value-encoder call; encodeValue resets its field,
     * skipDefault and written before each use.
     */
    public final ValueContext valueContext = new ValueContext(this);

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // Passes skipDefault as true, so null, empty and zero values at the top level produce no
        // bytes.
        encodeValue(field, value, true);
        return this;
    }

    /**
     * Current sink for all writes. encodeMessage points it at a ByteCounter during sizing and
     * restores the previous stream in a finally block.
     */
    public OutputStream out;

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        // Zero is omitted. The key's low three bits stay 0 (varint wire type), e.g. tag 3 gives
        // key byte 0x18.
        if (value != 0) {
            ProtobufField config = (ProtobufField) (Annotation) field.properties.get(ProtobufField.class);
            if (config == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }
            writeVarint32(((ProtobufFieldImpl) config).tag << 3);
            writeVarint64(value);
        }
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        encodeIntField(field, value, true);
        return this;
    }

    public static int getFieldNumber(FieldDescriptor field) {
        ProtobufField config = (ProtobufField) (Annotation) field.properties.get(ProtobufField.class);
        if (config == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return ((ProtobufFieldImpl) config).tag;
    }

    /**
     * Writes the key and value as varint32. With skipDefault, zero writes nothing at all.
     */
    public final void encodeIntField(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return;
        }
        int fieldNumber = getFieldNumber(field);
        writeVarint32(fieldNumber << 3);
        writeVarint32(value);
    }

    public final void encodeValue(FieldDescriptor field, Object value, boolean skipDefault) throws IOException {
        if (value == null) {
            return;
        }
        // The length prefix is the UTF-8 byte count, not the char count: "é" has length 1 but is
        // written as 2 bytes.
        if (value instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) value;
            if (skipDefault && charSequence.length() == 0) {
                return;
            }
            int fieldNumber = getFieldNumber(field);
            int tag = (fieldNumber << 3) | 2;
            writeVarint32(tag);
            byte[] bytes = charSequence.toString().getBytes(UTF8);
            int length = bytes.length;
            writeVarint32(length);
            out.write(bytes);
            return;
        }
        // Elements use skipDefault false, so zeros and empty strings inside a list are still
        // written and the element count is kept. Null elements are dropped by the null check, and
        // an empty collection writes nothing.
        if (value instanceof Collection) {
            Iterator it = ((Collection) value).iterator();
            while (it.hasNext()) {
                encodeValue(field, it.next(), false);
            }
            return;
        }
        // Entries are encoded with skipDefault false, so an entry whose nested message is empty
        // still gets a key and zero length.
        if (value instanceof Map) {
            Iterator it2 = ((Map) value).entrySet().iterator();
            while (it2.hasNext()) {
                encodeMessage(MAP_ENTRY_ENCODER, field, (Map.Entry) it2.next(), false);
            }
            return;
        }
        // Wire type 1, eight little-endian bytes; field 2 gives key 0x11. Because -0.0 == 0.0 in
        // Java, negative zero is skipped too.
        if (value instanceof Double) {
            double doubleValue = ((Double) value).doubleValue();
            if (!skipDefault || doubleValue != 0.0d) {
                int tag = (getFieldNumber(field) << 3) | 1;
                writeVarint32(tag);
                byte[] array = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(doubleValue).array();
                out.write(array);
                return;
            }
            return;
        }
        // Wire type 5 with four little-endian bytes, e.g. field 1 gives key 0x0D.
        if (value instanceof Float) {
            float floatValue = ((Float) value).floatValue();
            if (!skipDefault || floatValue != 0.0f) {
                int tag = (getFieldNumber(field) << 3) | 5;
                writeVarint32(tag);
                byte[] array2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue).array();
                out.write(array2);
                return;
            }
            return;
        }
        // Reached for Integer, Long, Short and the like, because Double and Float are tested
        // first. longValue sign-extends, so -1 is written as ten bytes.
        if (value instanceof Number) {
            long longValue = ((Number) value).longValue();
            if (!skipDefault || longValue != 0) {
                ProtobufField config = (ProtobufField) (Annotation) field.properties.get(ProtobufField.class);
                if (config == null) {
                    throw new EncodingException("Field has no @Protobuf config");
                }
                int tag = ((ProtobufFieldImpl) config).tag << 3;
                writeVarint32(tag);
                writeVarint64(longValue);
                return;
            }
            return;
        }
        // Written as varint 1 or 0, so false is omitted when skipDefault is set.
        if (value instanceof Boolean) {
            encodeIntField(field, ((Boolean) value).booleanValue() ? 1 : 0, skipDefault);
            return;
        }
        // Same layout as the string branch, with the raw bytes and no charset conversion.
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (skipDefault && bytes.length == 0) {
                return;
            }
            int fieldNumber = getFieldNumber(field);
            int tag = (fieldNumber << 3) | 2;
            writeVarint32(tag);
            int length2 = bytes.length;
            writeVarint32(length2);
            out.write(bytes);
            return;
        }
        Class<?> cls = value.getClass();
        // An exact-class match for a registered message encoder takes priority over value
        // encoders, enums and the fallback.
        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(cls);
        if (objectEncoder != null) {
            encodeMessage(objectEncoder, field, value, skipDefault);
            return;
        }
        Object obj = value;
        Class<?> cls2 = obj.getClass();
        Encoder valueEncoder = (ValueEncoder) valueEncoders.get(cls2);
        if (valueEncoder != null) {
            ValueContext valueContext = this.valueContext;
            // Resetting written lets the value encoder add exactly one value for this field during
            // this call.
            valueContext.written = false;
            valueContext.field = field;
            valueContext.skipDefault = skipDefault;
            valueEncoder.encode(value, valueContext);
            return;
        }
        // Enums pass true regardless of skipDefault, so number or ordinal 0 is never written, even
        // inside a collection.
        if (obj instanceof ProtoEnum) {
            encodeIntField(field, ((ProtoEnum) value).getNumber(), true);
        } else if (obj instanceof Enum) {
            encodeIntField(field, ((Enum) value).ordinal(), true);
        } else {
            // Any remaining object becomes a nested message through fallbackEncoder.
            encodeMessage(fallbackEncoder, field, obj, skipDefault);
        }
    }

    // Encodes once into a counting stream to learn the length prefix, then encodes for real.
    public final void encodeMessage(ObjectEncoder objectEncoder, FieldDescriptor field, Object value, boolean skipDefault) throws IOException {
        // Counts the nested message's bytes without storing them, so the length prefix is known
        // before anything real is written.
        ByteCounter byteCounter = new ByteCounter();
        byteCounter.byteCount = 0;
        OutputStream outputStream = byteCounter;
        long size;
        try {
            OutputStream previous = out;
            out = outputStream;
            try {
                objectEncoder.encode(value, this);
            } finally {
                // Restored even when encoding throws, so later writes never land in the counter.
                out = previous;
            }
            size = byteCounter.byteCount;
        } catch (Throwable error) {
            try {
                outputStream.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        outputStream.close();
        // With skipDefault, an empty nested message is omitted entirely, key included.
        if (skipDefault && size == 0) {
            return;
        }
        int fieldNumber = getFieldNumber(field);
        int tag = (fieldNumber << 3) | 2;
        writeVarint32(tag);
        // Written as a varint64 because the count is a long. It is only correct if the second
        // encode emits exactly the bytes the first pass counted.
        writeVarint64(size);
        objectEncoder.encode(value, this);
    }

    // Base-128 varint, low 7 bits first.
    public final void writeVarint32(int value) throws IOException {
        // For example, 300 is written as 0xAC then 0x02. The unsigned shift makes a negative int
        // end after five bytes.
        while (true) {
            if ((value & ~0x7F) == 0) {
                out.write(value & 0x7F);
                return;
            } else {
                out.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    /**
     * Takes up to ten bytes; -1 becomes nine 0xFF bytes followed by 0x01.
     */
    public final void writeVarint64(long value) throws IOException {
        while (true) {
            if ((value & ~0x7F) == 0) {
                out.write(((int) value) & 0x7F);
                return;
            } else {
                out.write((((int) value) & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }
}
