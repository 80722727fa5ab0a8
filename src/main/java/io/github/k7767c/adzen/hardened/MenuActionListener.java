package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.view.MenuItem;

import io.github.k7767c.adzen.PageMenus;
import io.github.k7767c.adzen.RuleSync;

/**
 * Kind 0 asks to clear the logs and kind 1 syncs the 如来 rules, both with an Activity target;
 * any other kind needs a Runnable and runs it, or the cast throws.
 */
public final class MenuActionListener implements MenuItem.OnMenuItemClickListener {
	public final int kind;
	public final Object target;

	public MenuActionListener(Object target, int kind) {
		this.kind = kind; this.target = target;
	}

	@Override public final boolean onMenuItemClick(MenuItem ignored) {
		switch (kind) {
			case 0 -> PageMenus.confirmStatistics((Activity) target);
			case 1 -> RuleSync.request((Activity) target);
			default -> ((Runnable) target).run();
		}
		return true;
	}
}
