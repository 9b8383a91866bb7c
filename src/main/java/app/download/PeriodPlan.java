/*
 * Holds a list of periods and can flatten their parts into a single list. Equality and hashing use
 * only the period list.
 */
package app.download;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class PeriodPlan {
    public final ArrayList periods;

    public PeriodPlan(ArrayList arrayList) {
        this.periods = arrayList;
    }

    /**
     * Copies every MediaPeriod's parts into a new list, keeping period order and then part order.
     * An empty plan gives an empty list.
     */
    public final ArrayList collectSegments() {
        ArrayList arrayList = new ArrayList();
        for (Object mediaPeriod : this.periods) {
            // Each element must be a MediaPeriod, or the cast throws ClassCastException.
            CollectionsKt.addAll(arrayList, ((MediaPeriod)mediaPeriod).parts);
        }
        return arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodPlan)) {
            return false;
        }
        PeriodPlan other = (PeriodPlan)obj;
        return this.periods.equals(other.periods);
    }

    @Override
    public final int hashCode() {
        return this.periods.hashCode();
    }

    @Override
    public final String toString() {
        return "Plan(periods=" + this.periods + ")";
    }
}
