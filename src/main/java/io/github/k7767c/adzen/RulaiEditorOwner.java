package io.github.k7767c.adzen;

// Tracks a single current owner; a new claim runs the previous owner's release callback.
final class RulaiEditorOwner {
    private Object owner;
    private Runnable release;

    void claim(Object value, Runnable action) {
        // A repeat claim by the current owner does nothing and does not run its own release.
        if (owner == value) return;
        Runnable previous = release;
        owner = value;
        release = action;
        // Runs after the new owner is stored, so owns() inside the callback sees the new owner.
        if (previous != null) previous.run();
    }

    boolean owns(Object value) { return owner == value; }

    void forget(Object value) {
        if (owner == value) {
            owner = null;
            release = null;
        }
    }
}
