package io.github.k7767c.adzen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * The static state is per process and shared between restore requests and the running service.
 */
public final class KeepService extends Service {
    private static final long STARTUP_COOLDOWN_MS = 60_000L;
    private static final long STARTUP_TIMEOUT_MS = 5_000L;
    static volatile boolean starting;
    static volatile boolean active;
    private static long requestedAt;
    private static long nextRetry;

    static boolean restoreIfEnabled(Context context) {
        return restoreIfEnabled(context, false);
    }

    /**
     * Returns false only when startForegroundService throws. A request that is skipped, or that
     * has nothing to do, returns true.
     */
    static boolean restoreIfEnabled(Context context, boolean bypassCooldown) {
        if (!new LocalData(context).flag("foreground", false)
                || active) {
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        // A start requested less than 5 s ago is not repeated. After that, "starting" is treated
        // as stale.
        if (starting && now - requestedAt < STARTUP_TIMEOUT_MS) {
            return true;
        }
        if (!bypassCooldown && now < nextRetry) {
            return true;
        }
        starting = true;
        requestedAt = now;
        // A request waits 30 s before the next one unless bypassCooldown is set. A failure extends
        // this to 60 s.
        nextRetry = now + 30_000L;
        try {
            context.startForegroundService(new Intent(context, KeepService.class));
            return true;
        } catch (RuntimeException exception) {
            starting = false;
            recordFailure(context, exception);
            return false;
        }
    }

    private static void recordFailure(Context context, RuntimeException exception) {
        nextRetry = SystemClock.elapsedRealtime() + STARTUP_COOLDOWN_MS;
        new LocalData(context).setText("keep_last_error",
                "前台常驻启动失败：" + exception.getClass().getSimpleName()
                        + "。自动跳过开关保持不变，可回到应用前台重试。");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalData data = new LocalData(this);
        // The start request has arrived, so it no longer counts as in flight.
        starting = false;
        if (intent != null && "STOP".equals(intent.getAction())) {
            data.setFlag("foreground", false);
            data.setText("keep_last_error", "");
        }
        if (!data.flag("foreground", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            ForegroundNotice.start(this, 40, "Adzen前台常驻",
                    "无障碍跳过由系统独立控制", KeepService.class);
            active = true;
            nextRetry = 0;
            data.setText("keep_last_error", "");
            // START_STICKY only after the foreground start succeeds; every other path returns
            // START_NOT_STICKY.
            return START_STICKY;
        } catch (RuntimeException exception) {
            active = false;
            recordFailure(this, exception);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Both flags are reset so the next restoreIfEnabled call can start the service again.
        active = false;
        starting = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
