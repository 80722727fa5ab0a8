package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import io.github.k7767c.adzen.ThemeController;
import io.github.k7767c.adzen.UpdateCheck;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Runs one update check off the main thread and reports it on the main thread, to the activity
 * only while it is still alive.
 */
public final class ToastOrUpdateTask implements Runnable {
	public final String version;
	public final WeakReference<Activity> reference;

	public ToastOrUpdateTask(String version, WeakReference<Activity> reference) {
		this.version = version; this.reference = reference;
	}

	@Override public final void run() {
		try {
			String latest;
			boolean newer;
			// Any failure, including an unreadable current version, ends in the unavailable dialog.
			try {
				latest = UpdateCheck.parseLatestVersion(UpdateCheck.releaseFetcher.fetch());
				newer = Arrays.compare(UpdateCheck.parseVersionParts(latest), UpdateCheck.parseVersionParts(version)) > 0;
			} catch (Exception error) {
				latest = null;
				newer = false;
			}
			String found = latest;
			boolean update = newer;
			new Handler(Looper.getMainLooper()).post(() -> {
				Activity activity = reference.get();
				if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
				if (found == null) UpdateCheck.showUnavailableDialog(activity);
				else if (update) new ThemeController.Builder(activity).setTitle("发现新版本")
						.setMessage("最新版本 v" + found + "，当前版本 v" + version + "。")
						.setNegativeButton("稍后", null)
						.setPositiveButton("前往GitHub", new SettingsDialogListener(activity, 4)).show();
				else Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
			});
		} finally {
			// Cleared only after the result is posted, so a new check always reports after this one.
			UpdateCheck.checkInProgress.set(false);
		}
	}
}
