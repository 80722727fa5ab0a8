package io.github.k7767c.adzen;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class GuardRecoveryService extends Service {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Writes a final heartbeat, then stops the service.
     */
    private final Runnable finish = () -> {
        GuardHealth.write(this);
        stopSelf();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalData data = new LocalData(this);
        // STOP clears the flag and then falls into the stop path below.
        if (intent != null && "STOP".equals(intent.getAction())) {
            data.setFlag("root_boost", false);
        }
        if (!data.flag("root_boost", false)) {
            GuardHealth.write(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The system may refuse a foreground start. The exception's class name is saved in
            // "root_last", and the service stops.
            ForegroundNotice.start(this, 41, "Adzen守护恢复",
                    "正在恢复已开启的后台功能", GuardRecoveryService.class);
        } catch (RuntimeException exception) {
            data.setText("root_last", "守护恢复通知被系统拒绝："
                    + exception.getClass().getSimpleName());
            GuardHealth.write(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        PixelKeepAlive.apply(this);
        KeepService.restoreIfEnabled(this);
        GuardHealth.write(this);
        // The pending stop is removed before reposting, so repeated starts push the stop back to
        // 1.5 s after the last one instead of queuing several.
        main.removeCallbacks(finish);
        main.postDelayed(finish, 1500L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending stop so it cannot run after destruction.
        main.removeCallbacks(finish);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
