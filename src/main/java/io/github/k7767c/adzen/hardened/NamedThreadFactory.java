package io.github.k7767c.adzen.hardened;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads, so a pending sync or update check never keeps the process alive; kind 0 names
 * them for the rule sync, any other kind for the update check.
 */
public final class NamedThreadFactory implements ThreadFactory {
	public final int kind;

	public NamedThreadFactory(int kind) { this.kind = kind; }

	@Override public final Thread newThread(Runnable task) {
		Thread thread = new Thread(task, switch (kind) {
			case 0 -> "rulai-sync";
			default -> "update-check";
		});
		thread.setDaemon(true);
		return thread;
	}
}
