/*
 * A single click handler that has two behaviours, chosen by kind. Kind 0 forwards the click to a
 * LinearLayout, and any other kind dismisses a Dialog. The target must have the matching type, or
 * the cast throws ClassCastException.
 */
package io.github.k7767c.adzen.hardened;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class DialogDismissListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public DialogDismissListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0 -> ((LinearLayout) target).performClick();
            default -> ((Dialog) target).dismiss();
        }
    }
}
