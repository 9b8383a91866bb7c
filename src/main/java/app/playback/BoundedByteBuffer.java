/*
 * A decoder input buffer whose ensureSpaceForWrite refuses any request that is negative or would push the position past
 * 8,388,608 (8 × 1024 × 1024).
 */
package app.playback;

import androidx.media3.decoder.DecoderInputBuffer;

import java.nio.Buffer;

public final class BoundedByteBuffer extends DecoderInputBuffer {

    public BoundedByteBuffer(final int i, final int j) {
        super(i, j);
    }

    @Override
    public final void ensureSpaceForWrite(final int i) {
        final int j;
        final var buffer = this.data;
        if (buffer != null) {
            j = buffer.position();
        } else {
            j = 0;
        }
        // The sum is taken as a long so large requests cannot wrap. For example, position
        // 8,000,000 plus 500,000 gives 8,500,000, which is over the cap, so it throws.
        final long k = (long) j + i;
        if (i < 0 || k > 8388608L) {
            final Buffer byteBuffer;
            final int pos;
            if ((byteBuffer = this.data) != null) {
                pos = byteBuffer.capacity();
            } else {
                pos = 0;
            }
            throw new InsufficientCapacityException(pos, i);
        }
        super.ensureSpaceForWrite(i);
    }
}
