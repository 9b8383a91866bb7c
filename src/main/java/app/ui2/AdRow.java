/*
 * A grid row identified only by its slot number. Two AdRows are equal exactly when their slots
 * match, and the slot itself is the hash code.
 */
package app.ui2;

public final class AdRow extends GridRow {
    public final int slot;

    public AdRow(int i) {
        this.slot = i;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof AdRow) && this.slot == ((AdRow) other).slot;
    }

    public final int hashCode() {
        return this.slot;
    }

    public final String toString() {
        return "AdRow(slot=" + this.slot + ")";
    }
}
