/*
 * Immutable pair of a drawable int and a description int with value equality, suited to use as a
 * map or set key.
 */
package app.home;

import common.HashCombiner;

public final class FlagKey {

    public final int drawable;

    public final int description;

    public FlagKey(int drawable, int description) {
        this.drawable = drawable;
        this.description = description;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FlagKey)) {
            return false;
        }
        FlagKey flagKey = (FlagKey) other;
        // Both fields must match. Because the class is final, instanceof admits only FlagKey
        // itself.
        return this.drawable == flagKey.drawable && this.description == flagKey.description;
    }

    @Override
    public final int hashCode() {
        // Example: drawable 4 and description 9 give 4*31+9 = 133.
        return (this.drawable * 31) + this.description;
    }

    @Override
    public final String toString() {
        return HashCombiner.finish(new StringBuilder("Flag(drawable=").append(this.drawable).append(", description="), this.description, ")");
    }
}
