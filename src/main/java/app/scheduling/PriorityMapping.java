/*
 * Assigns each Priority a fixed int and maps it back, so a priority can be stored as an int
 * and restored. The static block fills the forward HashMap first and then builds the reverse
 * SparseArray from it, so both tables always hold the same three pairs. A lookup that misses
 * throws rather than returning a default.
 */
package app.scheduling;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

// Two-way mapping between priorities and their integer values.
public abstract class PriorityMapping {
    public static final SparseArray<Priority> priorityByValue = new SparseArray<>();
    public static final HashMap<Priority, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        for (Priority priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    public static int priorityToValue(Priority priority) {
        Integer value = valueByPriority.get(priority);
        if (value != null) {
            return value;
        }
        // Every Priority that has a mapping is in the forward table, so a miss here means a priority
        // with no assigned int.
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    public static Priority valueToPriority(int value) {
        Priority priority = priorityByValue.get(value);
        if (priority != null) {
            return priority;
        }
        // Any int other than 0, 1 or 2 ends here; for example, 3 throws IllegalArgumentException.
        throw new IllegalArgumentException("Unknown Priority for value " + value);
    }
}
