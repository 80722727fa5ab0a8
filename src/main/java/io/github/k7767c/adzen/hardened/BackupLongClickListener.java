/*
 * One object plays three roles in turn: the long-click listener shows the confirm dialog with
 * itself as the positive button, that click hands itself to the executor, and run deletes off the
 * UI thread and posts the result back.
 */
package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import io.github.k7767c.adzen.CloudBackup;
import io.github.k7767c.adzen.OverlayTweaks;
import io.github.k7767c.adzen.PageExtras;
import io.github.k7767c.adzen.ThemeController;

import java.util.concurrent.ExecutorService;

/**
 * Long press on a cloud backup: asks, then deletes it on HomeActivity's executor through
 * PageExtras.deleteBackup and reloads the list; errors are shown with PageExtras.showError.
 */
public final class BackupLongClickListener implements View.OnLongClickListener, DialogInterface.OnClickListener, Runnable {
	public final Activity activity;
	public final String name;
	/**
	 * Not read here, only passed to PageExtras.deleteBackup.
	 */
	public final Object backup;

	public BackupLongClickListener(Activity activity, String name, Object backup) {
		this.activity = activity; this.name = name; this.backup = backup;
	}

	@Override public final boolean onLongClick(View view) {
		ThemeController.show(new AlertDialog.Builder(activity).setMessage("删除云端备份 " + name + "？")
				.setNegativeButton("取消", null).setPositiveButton("删除", this));
		// Returning true marks the long press as handled.
		return true;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		// The executor is read by reflection; a missing field or failed cast shows an error
		// instead of crashing.
		try {
			((ExecutorService) OverlayTweaks.getFieldValue(activity, "ioExecutor")).execute(this);
		} catch (Exception error) {
			PageExtras.showError(activity, error);
		}
	}

	@Override public final void run() {
		// try-with-resources closes the client whether the delete succeeds or fails.
		try (CloudBackup client = new CloudBackup(activity)) {
			PageExtras.deleteBackup(client, backup);
			// Kind 1 reloads the list, and only after a successful delete.
			activity.runOnUiThread(new ActivityTask(activity, 1));
		} catch (Exception error) {
			// run executes on the executor, so the error is shown on the UI thread.
			activity.runOnUiThread(() -> PageExtras.showError(activity, error));
		}
	}
}
