/*
 * Forwards a click on any view to the held switch. performClick toggles the switch and runs its
 * listeners. Both kind branches do the same thing.
 */
package io.github.k7767c.adzen.hardened;

import android.view.View;
import android.widget.Switch;

public final class SwitchClickForwarder implements View.OnClickListener {
	public final int kind;
	public final Switch toggle;

	public SwitchClickForwarder(Switch toggle, int kind) {
		this.kind = kind; this.toggle = toggle;
	}

	@Override public final void onClick(View ignored) {
		switch (kind) {
			case 0 -> toggle.performClick();
			default -> toggle.performClick();
		}
	}
}
