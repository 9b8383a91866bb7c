/*
 * Value key holding two ints, named prefix and header, with equality and hashing based on both.
 */
package app.download;

public final class NalUnitKey {
    public final int header;
    public final int prefix;

    /**
     * The constructor takes prefix first even though the header field is declared first.
     */
    public NalUnitKey(int prefix, int header) {
        this.prefix = prefix;
        this.header = header;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NalUnitKey)) {
            return false;
        }
        NalUnitKey nalUnitKey = (NalUnitKey) obj;
        return this.prefix == nalUnitKey.prefix && this.header == nalUnitKey.header;
    }

    @Override
    public final int hashCode() {
        // For example, prefix 2 and header 3 give 2*31+3 = 65.
        return (this.prefix * 31) + this.header;
    }

    @Override
    public final String toString() {
        return "Nal(prefix=" + this.prefix + ", header=" + this.header + ")";
    }
}
