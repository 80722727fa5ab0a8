package io.github.k7767c.adzen.hardened;

import android.content.Context;

import io.github.k7767c.adzen.OtpSupport;

/**
 * Posted by OtpSupport after the notification listener disconnects; every kind asks for a rebind.
 */
public final class BackgroundTask implements Runnable {
	public final int kind;
	public final Context context;

	public BackgroundTask(Context context, int kind) {
		this.kind = kind; this.context = context;
	}

	@Override public final void run() {
		switch (kind) {
			default -> OtpSupport.reconnect(context);
		}
	}
}
