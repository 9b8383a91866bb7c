/*
 * Value type for a drawer row, compared on all three ints. The only constructor fixes tabIndex at
 * -1, so two entries are equal exactly when icon and label match.
 */
package app.jobs;

/** One row in the navigation drawer: an icon and a label; the tab index is always -1. */
public final class DrawerEntry {
    public final int iconRes;
    public final int labelRes;
    public final int tabIndex;
    public DrawerEntry(int icon, int label) {
        this.iconRes = icon;
        this.labelRes = label;
        this.tabIndex = -1;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof DrawerEntry)) return false;
        DrawerEntry o = (DrawerEntry) other;
        if (!(iconRes == o.iconRes)) return false;
        if (!(labelRes == o.labelRes)) return false;
        return tabIndex == o.tabIndex;
    }

    @Override
    public final int hashCode() {
        // For example, icon 2 and label 5 give (2 * 31 + 5) * 31 + (-1) = 2076. Overflow wraps
        // silently, which a hash code tolerates.
        return ((iconRes * 31 + labelRes) * 31) + tabIndex;
    }

    @Override
    public final String toString() {
        return "DrawerEntry(iconRes=" + iconRes + ", labelRes=" + labelRes + ", tabIndex=" + tabIndex + ")";
    }
}
