/*
 * Copies the checked state of whatever button it listens to onto the held checkbox, keeping the
 * two in step.
 */
package io.github.k7767c.adzen.hardened;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckBoxSyncListener implements CompoundButton.OnCheckedChangeListener {
	public final CheckBox checkBox;

	public CheckBoxSyncListener(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	@Override public final void onCheckedChanged(CompoundButton ignored,
			boolean checked) {
		checkBox.setChecked(checked);
	}
}
