/*
 * Immutable pair of resource ids compared on both values. hashCode is 31 * labelRes + iconRes, so
 * label 3 and icon 4 give 97, and toString prints Tab(labelRes=3, iconRes=4).
 */
package app.jobs;

/** One tab in the MainActivity tab bar: a label and an icon. */
public final class Tab {
    public final int labelRes;
    public final int iconRes;

    public Tab(int labelRes, int iconRes) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tab)) return false;
        Tab tab = (Tab) o;
        return labelRes == tab.labelRes &&
            iconRes == tab.iconRes;
    }

    @Override
    public final int hashCode() {
        int result = labelRes;
        result = 31 * result + iconRes;
        return result;
    }

    @Override
    public final String toString() {
        return "Tab(labelRes=" +
            labelRes +
            ", iconRes=" +
            iconRes +
            ')';
    }
}
