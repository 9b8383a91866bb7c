/*
 * Immutable value holding a minimum, a LinkedHashMap of tracks, a duration and a start. Equality,
 * hashing and text are all built from these four fields.
 */
package app.download;

import java.util.LinkedHashMap;

public final class Period {
    public final long minimum;
    public final LinkedHashMap tracks;
    public final long duration;
    public final long start;

    public Period(long minimum, LinkedHashMap tracks, long duration, long start) {
        this.minimum = minimum;
        this.tracks = tracks;
        this.duration = duration;
        this.start = start;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Period)) {
            return false;
        }
        Period other = (Period) obj;
        // Tracks are compared with the map equals, which compares entries and ignores insertion
        // order.
        return this.minimum == other.minimum && this.tracks.equals(other.tracks) && this.duration == other.duration && this.start == other.start;
    }

    public final int hashCode() {
        long minimum = this.minimum;
        // Uses the 31-multiplier chain, with each long folded to an int by xoring its halves. For
        // example, minimum=1, empty tracks, duration=0 and start=0 give (0+31)*31=961, then
        // 961*31+0=29791.
        int hashCode = (this.tracks.hashCode() + (((int) (minimum ^ (minimum >>> 32))) * 31)) * 31;
        long duration = this.duration;
        long start = this.start;
        return ((hashCode + ((int) ((duration >>> 32) ^ duration))) * 31) + ((int) ((start >>> 32) ^ start));
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Period(minimum=");
        sb.append(this.minimum);
        sb.append(", tracks=");
        sb.append(this.tracks);
        sb.append(", duration=");
        sb.append(this.duration);
        sb.append(", start=");
        return sb.append(this.start).append(")").toString();
    }
}
