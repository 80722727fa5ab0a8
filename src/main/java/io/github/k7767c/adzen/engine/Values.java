/*
 * Static helpers that copy their input into a new collection and wrap it as read-only, so later
 * changes to the caller's array or list do not show through.
 */
package io.github.k7767c.adzen.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Unmodifiable collections for the engine's values. */
public final class Values {
    private Values() {}

    @SafeVarargs
    public static <T> Set<T> set(T... values) {
        // LinkedHashSet keeps first-seen order and drops duplicates, so set("a", "b", "a") yields
        // [a, b].
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    @SafeVarargs
    public static <T> List<T> list(T... values) {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
    }

    public static <T> List<T> copy(List<? extends T> values) {
        // A null list gives an empty list instead of throwing.
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
    }
}
