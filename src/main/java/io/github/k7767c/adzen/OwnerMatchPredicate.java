package io.github.k7767c.adzen;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches the draw gate's map entries that belong to one owner: kind 0 for the entries map (values
 * are Entry), kind 1 for the root map (values are weak references to the owner).
 */
public final class OwnerMatchPredicate implements Predicate<Map.Entry> {
    private final NativeDrawGate.Owner owner;
    private final int kind;

    public OwnerMatchPredicate(NativeDrawGate.Owner owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean test(Map.Entry entry) {
        Object value = entry.getValue();
        return (kind == 0 ? ((NativeDrawGate.Entry) value).owner.get()
                : ((WeakReference) value).get()) == owner;
    }
}
