package io.github.k7767c.adzen.hardened;

import android.app.Activity;

import io.github.k7767c.adzen.PageExtras;

/**
 * Kind 1 is the cloud page's pull-to-refresh: it starts the reload of the backup list through
 * PageExtras.startRefresh, whose job puts the list into HomeActivity's "backups" and shows page 14
 * again.
 */
public final class ActivityTask implements Runnable {
	public final int kind;
	public final Activity activity;

	public ActivityTask(Activity activity, int kind) {
		this.kind = kind; this.activity = activity;
	}

	@Override public final void run() {
		if (kind == 1) PageExtras.startRefresh(activity, null);
	}
}
