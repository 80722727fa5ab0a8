package io.github.k7767c.adzen;

import android.view.View;
import android.view.ViewGroup;

public final class FlatRulePage {
    /**
     * Only the first child whose content description ends with the suffix is handled, and the
     * method then returns.
     */
    public static void apply(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            CharSequence contentDescription = childAt.getContentDescription();
            if (contentDescription != null && contentDescription.toString().endsWith("展开或收起")) {
                int i2 = i + 1;
                View view = null;
                View view2;
                // Scans later siblings up to the first ViewGroup, remembering the last plain View
                // (exact class) before it.
                while (true) {
                    if (i2 >= viewGroup.getChildCount()) {
                        view2 = null;
                        break;
                    }
                    view2 = viewGroup.getChildAt(i2);
                    if (view2 instanceof ViewGroup) {
                        break;
                    }
                    if (view2.getClass() == View.class) {
                        view = view2;
                    }
                    i2++;
                }
                // With no ViewGroup after the toggle, the layout is left unchanged.
                if (view2 == null) {
                    return;
                }
                view2.setVisibility(0);
                // The listener is cleared before the toggle is removed. The sibling references
                // were captured before removal, so index shifts do not matter.
                childAt.setOnClickListener(null);
                viewGroup.removeView(childAt);
                if (view != null) {
                    viewGroup.removeView(view);
                    return;
                }
                return;
            }
        }
    }
}
