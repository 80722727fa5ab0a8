package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import io.github.k7767c.adzen.ConfigBridge;
import io.github.k7767c.adzen.OverlayTweaks;
import io.github.k7767c.adzen.PixelDefaults;
import io.github.k7767c.adzen.ThemeController;
import io.github.k7767c.adzen.UpdateCheck;

/**
 * One dialog button per kind: 0 clears the statistics, 1 opens the overlay permission screen,
 * 2 turns the 1-pixel keep-alive off, 3 picks the theme mode, any other kind opens the release
 * page.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final Activity activity;

	public SettingsDialogListener(Activity activity, int kind) {
		this.kind = kind; this.activity = activity;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0 -> {
				// HomeActivity's handler is private, so it is reached by reflection.
				try {
					OverlayTweaks.invokeMethod(activity, "confirmClearStatistics",
							new Class<?>[]{DialogInterface.class, int.class}, dialog, which);
				} catch (ReflectiveOperationException error) {
					ConfigBridge.log("Statistics clear unavailable: " + error);
				}
			}
			case 1 -> {
				// The keep-alive flag is already on; onResume applies it once permission is given.
				try {
					activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + activity.getPackageName())));
				} catch (RuntimeException error) {
					Toast.makeText(activity, "请在系统设置中允许显示悬浮窗", Toast.LENGTH_LONG).show();
				}
			}
			case 2 -> {
				activity.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).edit()
						.putBoolean("pixel_keep_alive", false).apply();
				PixelDefaults.ensureKeepAlive(activity);
			}
			case 3 -> {
				// which is the chosen row of MODE_LABELS, in the order of MODE_KEYS.
				dialog.dismiss();
				ThemeController.setMode(activity, ThemeController.MODE_KEYS[which]);
			}
			default -> UpdateCheck.openReleasePage(activity);
		}
	}
}
