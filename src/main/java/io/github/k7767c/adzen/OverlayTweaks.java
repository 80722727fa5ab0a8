package io.github.k7767c.adzen;

/** Small shared helpers for pages, menus and the view-hiding session. */
public final class OverlayTweaks {
    private OverlayTweaks() {
    }

    // ---- Page and menu helpers ----

    // ---- Session members (view-hiding module) ----
}
