/*
 * InputStream that passes the source's bytes straight to the caller and also feeds each chunk to
 * an AdStateHolder. When the source reaches end of stream, the holder's finish() output is served
 * after them. For example, if the source gives 10 bytes and finish() yields 4, the reads return 10
 * bytes, then up to 4, then -1.
 */
package app.download;

import java.io.IOException;
import java.io.InputStream;

public final class DecodingInputStream extends InputStream {
    /**
     * Stays null until the source is exhausted. After that, reads come only from this array.
     */
    public byte[] decoded;
    public int decodedPos;
    public final AdStateHolder decoder;
    public final byte[] singleByte = new byte[1];
    public final SegmentedInputStream source;

    public DecodingInputStream(SegmentedInputStream segmentedInputStream, ActionRunnable actionRunnable) {
        this.source = segmentedInputStream;
        this.decoder = new AdStateHolder(actionRunnable, null);
    }

    @Override
    public final void close() throws IOException {
        this.source.close();
    }

    @Override
    public final int read() throws IOException {
        byte[] buffer = this.singleByte;
        // The & 255 turns a signed byte such as -1 into 255, so a data byte never looks like end
        // of stream.
        return read(buffer, 0, 1) < 0 ? -1 : buffer[0] & 255;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // These are the standard InputStream bounds checks. A zero length returns before the
        // source or decoder is touched.
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (this.decoded == null) {
            int read = this.source.read(buffer, offset, length);
            AdStateHolder adStateHolder = this.decoder;
            if (read >= 0) {
                if (read == 0) {
                    // A zero-byte read with a nonzero length is treated as an error rather than a
                    // retry, so the loop cannot spin.
                    throw ChannelCopier.zeroReadException();
                }
                // Only the bytes that were actually read, from offset to offset+read, are fed to
                // the decoder.
                adStateHolder.update(offset, read, buffer);
                return read;
            }
            // Source exhausted: serve the remaining decoded bytes.
            this.decoded = adStateHolder.finish();
        }
        int min = Math.min(length, this.decoded.length - this.decodedPos);
        // Returns -1 once every decoded byte has been served, or at once if finish() returned an
        // empty array.
        if (min == 0) {
            return -1;
        }
        System.arraycopy(this.decoded, this.decodedPos, buffer, offset, min);
        this.decodedPos += min;
        return min;
    }
}
