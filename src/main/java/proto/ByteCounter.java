/*
 * Serves as the sink that ProtoEncoder.encodeMessage swaps in during its sizing pass. The running
 * total lives in a public field that callers reset and read directly.
 */
package proto;

import java.io.OutputStream;

// Discards written data and only counts the bytes.
public final class ByteCounter extends OutputStream {
    public long byteCount;

    @Override
    public final void write(int b) {
        this.byteCount++;
    }

    @Override
    public final void write(byte[] bytes) {
        this.byteCount += (long) bytes.length;
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) {
        // Rejects ranges that fall outside the array. The negative-sum test catches offset +
        // length overflowing int.
        if ((offset < 0 || offset > bytes.length || length < 0 || (offset + length) > bytes.length || (offset + length) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        this.byteCount += (long) length;
    }
}
