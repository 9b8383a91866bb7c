/*
 * Value pair of a CacheSpan and a CacheSpanHandle. Equality and hashing use both.
 */
package app.download;

public final class LeaseEntry {
    public final CacheSpan lease;
    public final CacheSpanHandle registration;

    /**
     * Neither field is checked for null, but equals and hashCode call methods on both, so both
     * must be non-null.
     */
    public LeaseEntry(CacheSpan cacheSpan, CacheSpanHandle writer) {
        this.lease = cacheSpan;
        this.registration = writer;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LeaseEntry)) {
            return false;
        }
        LeaseEntry leaseEntry = (LeaseEntry) obj;
        return this.lease.equals(leaseEntry.lease) && this.registration.equals(leaseEntry.registration);
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as lease*31 + registration. For example, hashes 1 and 2 give 33, and
        // swapping them gives 63.
        return this.registration.hashCode() + (this.lease.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Entry(lease=" + this.lease + ", registration=" + this.registration + ")";
    }
}
