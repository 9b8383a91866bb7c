/*
 * A terminal TaskState that carries whether the task succeeded and a sequence number. Equality
 * compares both fields.
 */
package app.ui2;

public final class Finished extends TaskState {
    public final long sequence;
    public final boolean success;

    public Finished(long j, boolean z) {
        this.success = z;
        this.sequence = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Finished)) {
            return false;
        }
        Finished finished = (Finished) obj;
        return finished.success == this.success && finished.sequence == this.sequence;
    }

    public final int hashCode() {
        // Uses the same scheme as Boolean and Long hashing. For success=true and sequence=5, the
        // hash is 1231*31 + 5 = 38166.
        int i = this.success ? 1231 : 1237;
        long j = this.sequence;
        return ((int) (j ^ (j >>> 32))) + (i * 31);
    }

    public final String toString() {
        return "Finished(success=" + this.success + ", sequence=" + this.sequence + ")";
    }
}
