package io.github.k7767c.adzen;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class GuardHealth {
    private GuardHealth() {
    }

    /**
     * Synchronized so two callers cannot run the AtomicFile write at once. The line holds pid,
     * uptime in seconds, then three 0/1 flags: connected, running, root_boost. For example: "1234
     * 567 1 1 0\n".
     */
    static synchronized void write(Context context) {
        LocalData data = new LocalData(context);
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "guard-heartbeat"));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            String line = android.os.Process.myPid() + " "
                    + SystemClock.elapsedRealtime() / 1000 + " "
                    + (BajieService.connected() ? 1 : 0) + " "
                    + (data.flag("running", true) ? 1 : 0) + " "
                    + (data.flag("root_boost", false) ? 1 : 0) + "\n";
            stream.write(line.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException ignored) {
            if (stream != null) {
                // failWrite discards the partial file, so readers keep the previous heartbeat.
                file.failWrite(stream);
            }
        }
    }

    static boolean accessibilityGranted(Context context) {
        return AccessibilityStatus.read(context).granted();
    }
}
