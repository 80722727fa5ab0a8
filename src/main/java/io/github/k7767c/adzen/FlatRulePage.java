/*
 * Flattens one collapsible section inside a view group. The first child whose content description
 * ends with the expand/collapse label is removed, together with the plain divider View before the
 * content, and the first ViewGroup after that child is made visible.
 */
package io.github.k7767c.adzen;

import android.view.View;
import android.view.ViewGroup;

public final class FlatRulePage {
    public static void apply(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            CharSequence contentDescription = child.getContentDescription();
            if (contentDescription != null && contentDescription.toString().endsWith("展开或收起")) {
                int next = i + 1;
                View divider = null;
                View sibling;
                // Walks forward to the first ViewGroup sibling, remembering the last plain View
                // (exact class View) as the divider; if no such group exists, the method returns
                // with nothing changed. Example: header, View, LinearLayout becomes just a visible
                // LinearLayout.
                while (true) {
                    if (next >= viewGroup.getChildCount()) {
                        sibling = null;
                        break;
                    }
                    sibling = viewGroup.getChildAt(next);
                    if (sibling instanceof ViewGroup) {
                        break;
                    }
                    if (sibling.getClass() == View.class) {
                        divider = sibling;
                    }
                    next++;
                }
                if (sibling == null) {
                    return;
                }
                sibling.setVisibility(View.VISIBLE);
                child.setOnClickListener(null);
                // Removal happens after the scan and the method then returns, so the shifted child
                // indexes never reach the loop.
                viewGroup.removeView(child);
                if (divider != null) {
                    viewGroup.removeView(divider);
                    return;
                }
                return;
            }
        }
    }
}
