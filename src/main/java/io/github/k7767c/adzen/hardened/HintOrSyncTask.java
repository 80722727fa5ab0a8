package io.github.k7767c.adzen.hardened;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import io.github.k7767c.adzen.PixelDefaults;
import io.github.k7767c.adzen.RuleSync;

import java.lang.ref.WeakReference;

/**
 * Kind 0 needs an Activity and its SharedPreferences and shows the keep-alive hint once; any other
 * kind needs a WeakReference to the requesting Activity and runs a rule sync.
 */
public final class HintOrSyncTask implements Runnable {
	public final int kind;
	public final Context context;
	public final Object extra;

	public HintOrSyncTask(Context context, Object extra, int kind) {
		this.kind = kind; this.context = context; this.extra = extra;
	}

	@Override public final void run() {
		switch (kind) {
			case 0 -> {
				Activity activity = (Activity) context;
				SharedPreferences preferences = (SharedPreferences) extra;
				// Checked again after the delay, so a closed page or a second posted hint shows nothing.
				if (activity.isFinishing() || activity.isDestroyed()
						|| preferences.getBoolean("pixel_default_hint_shown", false)) return;
				preferences.edit().putBoolean("pixel_default_hint_shown", true).apply();
				PixelDefaults.showKeepAliveDialog(activity);
			}
			default -> {
				WeakReference<?> owner = (WeakReference<?>) extra;
				String message;
				try {
					RuleSync.syncRules(context);
					message = "规则已同步到Xposed";
				} catch (Exception error) {
					message = "同步失败：" + error.getMessage();
				} finally {
					RuleSync.running.set(false);
				}
				String result = message;
				new Handler(Looper.getMainLooper()).post(() -> {
					Activity activity = (Activity) owner.get();
					if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
						Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				});
			}
		}
	}
}
