package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import io.github.k7767c.adzen.Branding;
import io.github.k7767c.adzen.BuildConfig;
import io.github.k7767c.adzen.ConfigBridge;
import io.github.k7767c.adzen.OverlayTweaks;
import io.github.k7767c.adzen.ThemeController;

import java.lang.reflect.Method;

/**
 * A drawer row: closes the drawer, then mode -2 opens the feature guide, -1 the about dialog and
 * any other mode that page of the activity.
 */
public final class HelpDialogClickListener implements View.OnClickListener {
	public final Dialog dialog;
	public final int mode;
	public final Activity activity;

	public HelpDialogClickListener(Dialog dialog, int mode, Activity activity) {
		this.dialog = dialog; this.mode = mode; this.activity = activity;
	}

	@Override public final void onClick(View ignored) {
		dialog.dismiss();
		switch (mode) {
			case -1 -> new ThemeController.Builder(activity).setTitle("关于")
					.setMessage(Branding.about("Adzen " + BuildConfig.VERSION_NAME + "\n广告过滤与界面屏蔽"))
					.setPositiveButton("确定", null).show();
			default -> {
				// The guide and the page switch are package-private, so both are reached by reflection.
				try {
					if (mode == -2) {
						Method show = Class.forName("io.github.k7767c.adzen.FeatureGuide")
								.getDeclaredMethod("show", Activity.class);
						show.setAccessible(true);
						show.invoke(null, activity);
					} else OverlayTweaks.invokeMethod(activity, "show", new Class<?>[]{int.class}, mode);
				} catch (ReflectiveOperationException error) {
					ConfigBridge.log("Drawer item unavailable: " + error);
				}
			}
		}
	}
}
