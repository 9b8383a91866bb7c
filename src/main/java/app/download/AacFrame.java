/*
 * Immutable value for one frame: its offset, its size and a timestamp held in timeUs. It has
 * getters, equality over all three fields and a matching hash.
 */
package app.download;

public final class AacFrame {
    public final int offset;
    public final int size;
    public final long timeUs;

    public AacFrame(int offset, int size, long timeUs) {
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final int getSize() {
        return this.size;
    }

    public final long getTimeUs() {
        return this.timeUs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AacFrame)) {
            return false;
        }
        AacFrame aacFrame = (AacFrame) obj;
        return this.offset == aacFrame.offset && this.size == aacFrame.size && this.timeUs == aacFrame.timeUs;
    }

    public final int hashCode() {
        // offset=1, size=2 and timeUs=0 give ((1*31)+2)*31 = 1023, plus 0 from the timestamp. The
        // fold xors the long's high and low halves, so timeUs=2^32 would add 1.
        int i = ((this.offset * 31) + this.size) * 31;
        long timeUs = this.timeUs;
        return i + ((int) (timeUs ^ (timeUs >>> 32)));
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AacFrame(offset=");
        sb.append(this.offset);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", timeUs=");
        return sb.append(this.timeUs).append(")").toString();
    }
}
