/*
 * Immutable pair of icon and accent ints with value equality, fit for use as a hash map key.
 */
package app.home;

import common.HashCombiner;

public final class ArtKey {

    public final int icon;

    public final int accent;

    public ArtKey(int icon, int accent) {
        this.icon = icon;
        this.accent = accent;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ArtKey)) {
            return false;
        }
        ArtKey artKey = (ArtKey) other;
        return this.icon == artKey.icon && this.accent == artKey.accent;
    }

    @Override
    public final int hashCode() {
        // Example: icon 2 and accent 5 give 2*31+5 = 67. A large icon wraps on int overflow, which
        // only changes the hash value.
        return (this.icon * 31) + this.accent;
    }

    @Override
    public final String toString() {
        return HashCombiner.finish(new StringBuilder("Art(icon=").append(this.icon).append(", accent="), this.accent, ")");
    }
}
