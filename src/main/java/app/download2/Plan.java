/*
 * Value holder pairing a structural flag with a list of changes; equality, hashing and the string
 * form all use both fields.
 */
package app.download2;

import java.util.List;

public final class Plan {
    public final boolean structural;
    public final Object changed;

    public Plan(boolean structural, List changed) {
        this.structural = structural;
        this.changed = changed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Plan)) {
            return false;
        }
        Plan other = (Plan) obj;
        boolean structural = this.structural;
        boolean otherStructural = other.structural;
        if (structural != otherStructural) {
            return false;
        }
        Object changed = this.changed;
        Object otherChanged = other.changed;
        // The changed list takes part in equality, and it must be non-null because equals and
        // hashCode call it directly.
        if (changed.equals(otherChanged)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For example,
        // structural true with an empty list gives 1 + 1231 * 31 = 38162.
        int i = this.structural ? 1231 : 1237;
        return this.changed.hashCode() + (i * 31);
    }

    @Override
    public final String toString() {
        return "Plan(structural=" + this.structural + ", changed=" + this.changed + ")";
    }
}
