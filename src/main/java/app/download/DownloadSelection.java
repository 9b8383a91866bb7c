/*
 * Pairs a primary DownloadCandidate with a list of alternatives; runDownloadCheck passes it to the
 * check task. Two selections are equal only when the primaries match and the lists hold equal
 * elements in the same order.
 */
package app.download;

import java.util.ArrayList;

public final class DownloadSelection {
    public final DownloadCandidate primary;
    public final ArrayList<DownloadCandidate> alternatives;

    public DownloadSelection(DownloadCandidate downloadCandidate, ArrayList<DownloadCandidate> arrayList) {
        this.primary = downloadCandidate;
        this.alternatives = arrayList;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadSelection)) {
            return false;
        }
        DownloadSelection mediaSelection = (DownloadSelection) obj;
        return this.primary.equals(mediaSelection.primary) && this.alternatives.equals(mediaSelection.alternatives);
    }

    public final int hashCode() {
        // An empty ArrayList hashes to 1, so a primary with hash h and no alternatives gives 31*h
        // + 1.
        return this.alternatives.hashCode() + (this.primary.hashCode() * 31);
    }

    public final String toString() {
        return "DownloadSelection(primary=" + this.primary + ", alternatives=" + this.alternatives + ")";
    }
}
