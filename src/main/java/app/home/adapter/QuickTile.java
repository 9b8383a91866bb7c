/*
 * Immutable tile value made of a label, an int icon and an Action run on click, with equality and
 * hashing based on all three fields.
 */
package app.home.adapter;

import action.Action;

/**
 * Value holder for a quick tile: label, icon and click action.
 */
public final class QuickTile {
    public final String label;
    public final int icon;
    public final Action onClick;

    public QuickTile(String label, int icon, Action onClick) {
        this.label = label;
        this.icon = icon;
        this.onClick = onClick;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QuickTile)) {
            return false;
        }
        QuickTile other = (QuickTile) o;
        String otherLabel = other.label;
        // Fields are compared without null checks, so a null label or onClick on this tile throws
        // NullPointerException.
        if (!label.equals(otherLabel)) {
            return false;
        }
        if (icon != other.icon) {
            return false;
        }
        if (!onClick.equals(other.onClick)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (label * 31 + icon) * 31 + onClick, the same fields equals
        // compares; for label hash 2, icon 3 and onClick hash 4 this gives (62 + 3) * 31 + 4 =
        // 2019, and larger values wrap in int arithmetic.
        int result = (label.hashCode() * 31 + icon) * 31;
        return onClick.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "QuickTile(label=" + label + ", icon=" + icon + ", onClick=" + onClick + ")";
    }
}
