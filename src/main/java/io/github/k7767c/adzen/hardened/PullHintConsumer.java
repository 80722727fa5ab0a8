package io.github.k7767c.adzen.hardened;

import io.github.k7767c.adzen.ConfigBridge;
import io.github.k7767c.adzen.OverlayTweaks;

import java.util.function.Consumer;

/**
 * Passes the pull state (true once released far enough) to the app list's package-private
 * pullHint.
 */
public final class PullHintConsumer implements Consumer<Boolean> {
	public final Object list;

	public PullHintConsumer(Object list) { this.list = list; }

	@Override public final void accept(Boolean released) {
		try {
			OverlayTweaks.invokeMethod(list, "pullHint", new Class<?>[]{boolean.class}, released);
		} catch (ReflectiveOperationException error) {
			ConfigBridge.log("Pull hint unavailable: " + error);
		}
	}
}
