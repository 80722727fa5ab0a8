package io.github.k7767c.adzen;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import io.github.k7767c.adzen.engine.WindowSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns every node in nodes, and close() recycles all of them; the snapshot holds only copied
 * strings and ints, so it can outlive close().
 */
final class AccessibilityFrame implements AutoCloseable {
    final List<AccessibilityNodeInfo> nodes = new ArrayList<>();
    final WindowSnapshot snapshot;

    private final String pkg;
    private final int width;
    private final int height;
    private final int window;
    /**
     * Identity-based so release() never recycles an instance the frame holds, whereas indices uses
     * equals() to spot a second handle to a node already collected.
     */
    private final Set<AccessibilityNodeInfo> identities = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<AccessibilityNodeInfo, Integer> indices = new HashMap<>();
    private static final int MAX_NODES = 3000;

    AccessibilityFrame(AccessibilityNodeInfo root, String pkg, int width, int height, String activityName) {
        this.pkg = pkg;
        this.width = width;
        this.height = height;
        this.window = root.getWindowId();
        nodes.add(root);
        identities.add(root);
        indices.put(root, 0);
        try {
            // Breadth-first walk of the node tree, capped at 3000 nodes
            for (int index = 0; index < nodes.size() && index < MAX_NODES; index++) {
                AccessibilityNodeInfo node = nodes.get(index);
                int childCount;
                try {
                    // The child count is capped too, so a node reporting a huge count cannot stall
                    // the walk. A node that throws here is skipped but stays in nodes.
                    childCount = Math.min(node.getChildCount(), MAX_NODES);
                } catch (RuntimeException e) {
                    continue;
                }
                for (int childIndex = 0; childIndex < childCount && nodes.size() < MAX_NODES; childIndex++) {
                    AccessibilityNodeInfo child;
                    try {
                        child = node.getChild(childIndex);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (child == null) {
                        continue;
                    }
                    // A child equal to a collected node is a duplicate handle; it is recycled at
                    // once and not added, which also stops cycles.
                    if (indices.containsKey(child)) {
                        release(child);
                    } else {
                        indices.put(child, nodes.size());
                        identities.add(child);
                        nodes.add(child);
                    }
                }
            }
            List<WindowSnapshot.Target> targets = new ArrayList<>();
            for (int index = 0; index < nodes.size(); index++) {
                AccessibilityNodeInfo node = nodes.get(index);
                try {
                    if (usable(node)) {
                        Rect rect = new Rect();
                        node.getBoundsInScreen(rect);
                        // Falls back to the node's own index when no ancestor qualifies, so every
                        // target points at a valid index.
                        int ancestor = node.isClickable() ? index : ancestor(node);
                        if (ancestor < 0) {
                            ancestor = index;
                        }
                        targets.add(new WindowSnapshot.Target(index, value(node.getText()), value(node.getContentDescription()), value(node.getViewIdResourceName()), rect.left, rect.top, rect.right, rect.bottom, node.isClickable(), value(node.getClassName()), node.getChildCount(), ancestor));
                    }
                } catch (RuntimeException e) {
                    // stale node: leave it out of the snapshot
                }
            }
            this.snapshot = new WindowSnapshot(pkg, width, height, targets, activityName);
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    private boolean usable(AccessibilityNodeInfo info) {
        // Only nodes from the root's package and window that are visible and enabled qualify;
        // password and editable fields never become targets.
        return info != null && info.getPackageName() != null && this.pkg.contentEquals(info.getPackageName()) && info.getWindowId() == this.window && info.isVisibleToUser() && info.isEnabled() && !info.isPassword() && !info.isEditable();
    }

    /** Index of the nearest usable, clickable and safe ancestor within 8 levels, or -1. */
    private int ancestor(AccessibilityNodeInfo info) {
        // Parents fetched here are recycled unless the frame owns them; the finally block covers
        // the one still held on return or throw.
        AccessibilityNodeInfo parent = null;
        try {
            parent = info.getParent();
            for (int depth = 0; parent != null && depth < 8; depth++) {
                // An unusable parent ends the search rather than being skipped over.
                if (!usable(parent)) {
                    return -1;
                }
                Integer parentIndex = this.indices.get(parent);
                Rect rect = new Rect();
                parent.getBoundsInScreen(rect);
                // A throwaway Target is built only to reuse its safe() check on the parent's
                // bounds against the screen size.
                boolean safe = parent.isClickable() && new WindowSnapshot.Target(0, "", "", "", rect.left, rect.top, rect.right, rect.bottom, true).safe(this.width, this.height);
                if (parentIndex != null && safe) {
                    return parentIndex;
                }
                AccessibilityNodeInfo next = parent.getParent();
                release(parent);
                parent = next;
            }
            return -1;
        } catch (RuntimeException e) {
            return -1;
        } finally {
            release(parent);
        }
    }

    /**
     * Recycles only handles the frame does not own; owned nodes are recycled by close().
     */
    private void release(AccessibilityNodeInfo info) {
        if (info != null && !this.identities.contains(info)) {
            info.recycle();
        }
    }

    private static String value(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    @Override
    public void close() {
        for (AccessibilityNodeInfo node : nodes) {
            node.recycle();
        }
    }
}
