/*
 * Assigns each d_2 priority a fixed int and maps it back, so a priority can be stored as an int
 * and restored. The static block fills the forward HashMap first and then builds the reverse
 * SparseArray from it, so both tables always hold the same three pairs. A lookup that misses
 * throws rather than returning a default.
 */
package app.scheduling;

import android.util.SparseArray;

import com.google.android.gms.internal.ads.uA;

import i3.d_2;

import java.util.HashMap;

// Two-way mapping between priorities and their integer values.
public abstract class PriorityMapping {
    public static final SparseArray<d_2> priorityByValue = new SparseArray<>();
    public static final HashMap<d_2, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(d_2.DEFAULT, 0);
        valueByPriority.put(d_2.VERY_LOW, 1);
        valueByPriority.put(d_2.HIGHEST, 2);
        for (d_2 priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    public static int priorityToValue(d_2 priority) {
        Integer value = valueByPriority.get(priority);
        if (value != null) {
            return value;
        }
        // Every d_2 that has a mapping is in the forward table, so a miss here means a priority
        // with no assigned int.
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    public static d_2 valueToPriority(int value) {
        d_2 priority = priorityByValue.get(value);
        if (priority != null) {
            return priority;
        }
        // Any int other than 0, 1 or 2 ends here; for example, 3 throws IllegalArgumentException.
        throw new IllegalArgumentException(uA.h(value, "Unknown Priority for value "));
    }
}
