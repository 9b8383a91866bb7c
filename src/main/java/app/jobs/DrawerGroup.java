/*
 * A titled drawer section with a list of entries. Equality and hash use the title id plus the
 * list's own equals and hashCode, so groups match when their lists hold equal elements in the same
 * order.
 */
package app.jobs;

import java.util.List;

public final class DrawerGroup {
    public final int titleRes;
    public final List entries;

    public DrawerGroup(int titleRes, List entries) {
        this.titleRes = titleRes;
        // The list is stored as passed, without a copy. Changing it later changes this group's
        // equality and hash, and a null list makes equals and hashCode throw.
        this.entries = entries;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof DrawerGroup)) return false;
        DrawerGroup o = (DrawerGroup) other;
        if (!(titleRes == o.titleRes)) return false;
        return entries.equals(o.entries);
    }

    @Override
    public final int hashCode() {
        return titleRes * 31 + entries.hashCode();
    }

    @Override
    public final String toString() {
        return "DrawerGroup(titleRes=" + titleRes + ", entries=" + entries + ")";
    }
}
