/*
 * Keeps a fixed two-way mapping between three Priority constants and the integers 0 to 2, built
 * once in the static initializer. priorityToValue reads the HashMap and valueToPriority reads the
 * SparseArray, and each throws for anything outside the mapping.
 */
package app.priority;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public final class PriorityMapping {

    private static SparseArray<Priority> PRIORITY_BY_VALUE;
    private static HashMap<Priority, Integer> VALUE_BY_PRIORITY;

    static {
        PRIORITY_BY_VALUE = new SparseArray<>();
        VALUE_BY_PRIORITY = new HashMap<>();

        VALUE_BY_PRIORITY.put(Priority.DEFAULT, 0);
        VALUE_BY_PRIORITY.put(Priority.VERY_LOW, 1);
        VALUE_BY_PRIORITY.put(Priority.HIGHEST, 2);

        // The reverse table is filled from the forward map, so both tables always hold the same
        // three pairs.
        for (Priority p : VALUE_BY_PRIORITY.keySet()) {
            PRIORITY_BY_VALUE.append(VALUE_BY_PRIORITY.get(p), p);
        }
    }

    public static int priorityToValue(@NonNull Priority priority) {
        Integer index = VALUE_BY_PRIORITY.get(priority);
        if (index == null) {
            throw new IllegalStateException(
                    "PriorityMapping is missing known Priority value " + priority
            );
        }
        return index.intValue();
    }

    @NonNull public static Priority valueToPriority(int index) {
        Priority priority = PRIORITY_BY_VALUE.get(index);
        if (priority == null) {
            // For example, valueToPriority(3) reaches this throw.
            throw new IllegalArgumentException("Unknown Priority for value " + index);
        }
        return priority;
    }
}
