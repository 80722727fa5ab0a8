package io.github.k7767c.adzen.hardened;

import android.util.Log;

import de.robv.android.xposed.XposedBridge;

import java.util.function.Consumer;

/**
 * Kind 0 logs a String via XposedBridge, falling back to android Log where Xposed classes are
 * absent; other kinds ignore the value.
 */
public final class LogConsumer implements Consumer {
	public final int kind;

	public LogConsumer(int kind) { this.kind = kind; }

	@Override public final void accept(Object value) {
		switch (kind) {
			default -> {
			}
			case 0 -> {
				String message = (String)value;
				try {
					XposedBridge.log(message);
				} catch (Throwable fallback) {
					Log.i("AdzenViewDiag", message);
				}
			}
		}
	}
}
