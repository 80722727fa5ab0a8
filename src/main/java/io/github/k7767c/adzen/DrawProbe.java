package io.github.k7767c.adzen;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Diagnostics only. All state is static and per process, and the logging is capped so a long
 * session cannot flood the log.
 */
public final class DrawProbe {
    public static final String BUILD = "alipay9-c5840da";
    public static Handler mainHandler;
    public static final String[] eventNames = new String[]{"preDraw", "setVisibility", "childDraw", "finalDraw", "publicDraw", "drawSuppressed", "showSuppressed", "apply", "activityEntry", "configOk", "configFailed", "alphaSuppressed", "mainWindowNormalized", "specificChildEntry", "alipayFinanceAnchor"};

    /**
     * Indexed in parallel with eventNames. event(i) must receive a valid index into that array, or
     * incrementAndGet throws IndexOutOfBoundsException.
     */
    public static final AtomicLongArray eventCounters = new AtomicLongArray(eventNames.length);
    public static final HashSet reportedErrors = new HashSet();
    public static final LinkedHashMap hookStatus = new LinkedHashMap();
    public static final io.github.k7767c.adzen.hardened.LogConsumer logSink = new io.github.k7767c.adzen.hardened.LogConsumer(0);
    public static String packageName = "";
    public static String processName = "";
    public static long bootTimeMs = 0L;
    public static int scanCount = 0;
    public static int stateLogCount = 0;
    public static String sessionState = "no-session";
    public static String lastState = "";
    public static int hiddenTargetCount = 0;
    public static int summaryCount = 0;

    /**
     * Swallows every Throwable so a logging failure can never break the code being observed.
     */
    public static void logLine(String str) {
        try {
            logSink.accept("ADZEN_VIEW_DIAG alipay9-c5840da pid=" + android.os.Process.myPid() + " " + str);
        } catch (Throwable unused) {
        }
    }

    public static String eventCountsText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eventNames.length; i++) {
            sb.append(' ').append(eventNames[i]).append('=').append(eventCounters.get(i));
        }
        return sb.toString();
    }

    public static synchronized void boot(String str, String str2) {
        packageName = str;
        processName = str2;
        bootTimeMs = SystemClock.uptimeMillis();
        logLine("loaded package=" + packageName + " process=" + processName + " sdk=" + Build.VERSION.SDK_INT);
        // Only the first boot creates the handler and timer. Later boots only update the package,
        // process and start time.
        if (mainHandler == null && Looper.getMainLooper() != null) {
            mainHandler = new Handler(Looper.getMainLooper());
            // First summary comes 2 s after boot, then one every 5 s until 12 are logged, so the
            // last is at about 2000 + 11 × 5000 = 57 s. Direct logSummary calls share the same cap
            // of 12.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the same monitor as the static synchronized methods, so a summary never
                    // interleaves with a counter update.
                    synchronized (DrawProbe.class) {
                        if (summaryCount >= 12) {
                            return;
                        }
                        logSummary();
                        if (summaryCount < 12) {
                            mainHandler.postDelayed(this, 5000L);
                        }
                    }
                }
            }, 2000L);
        }
    }

    public static synchronized void logSummary() {
        // Post-increment: calls 1 to 12 log, and every later call only bumps the counter.
        if (summaryCount++ >= 12) {
            return;
        }
        StringBuilder sb = new StringBuilder("summary elapsedMs=");
        sb.append(SystemClock.uptimeMillis() - bootTimeMs).append(" package=").append(packageName).append(' ').append(sessionState).append(" targets=").append(hiddenTargetCount).append(" hooks=").append(hookStatus);
        for (int i = 0; i < eventNames.length; i++) {
            sb.append(' ').append(eventNames[i]).append('=').append(eventCounters.get(i));
        }
        logLine(sb.toString());
    }

    /**
     * Counts as the "apply" event (index 7). hiddenTargetCount is rebuilt on each call from
     * entries equal to View.GONE (8).
     */
    public static synchronized void captured(NativeDrawGate.Owner owner, Map<View, Integer> map) {
        event(7);
        hiddenTargetCount = 0;
        for (Integer num : map.values()) {
            if (num == 8) {
                hiddenTargetCount++;
            }
        }
        // The detailed selector scan runs at most 3 times per process and never when the owner has
        // no rules.
        if (scanCount >= 3 || owner.rules.isEmpty()) {
            return;
        }
        scanCount++;
        try {
            Object obj = owner.target.get();
            List views = OverlayTweaks.views((List) OverlayTweaks.invokeMethod(obj, "roots", new Class[0]));
            int i = 0;
            int i2 = 0;
            for (Object node : views) {
                View view = (View) node;
                String textOf = StableViewRules.textOf(view);
                String resourceName = StableViewRules.resourceName(view);
                for (StableViewRules.Selector selector : (List<StableViewRules.Selector>) owner.rules) {
                    if ("hide".equals(selector.mode)) {
                        String str = owner.activityName;
                        WeakHashMap weakHashMap = NativeDrawGate.owners;
                        if (NativeCore.selectors(selector.text, selector.viewId, selector.activityName, selector.className, textOf, resourceName, str, view.getClass().getName())) {
                            // Counts every hide-selector match, so one view matching two selectors
                            // adds 2. exactPairs is the subset with no viewPath or an equal native
                            // path.
                            i++;
                            if (selector.viewPath.isEmpty() || selector.viewPath.equals(StableViewRules.nativePath(view))) {
                                i2++;
                            }
                        }
                    }
                }
            }
            logLine("scan nodes=" + views.size() + " selectorCandidates=" + i + " exactPairs=" + i2 + " hiddenTargets=" + hiddenTargetCount);
        } catch (Exception e) {
            error("scan", e);
        }
    }

    /**
     * Each tag plus exception class is reported once, and at most 8 distinct ones per process. The
     * location is the top frame as class:line, or empty when there is no stack.
     */
    public static synchronized void error(String str, Throwable th) {
        String str2 = str + ":" + th.getClass().getName();
        if (reportedErrors.size() >= 8 || !reportedErrors.add(str2)) {
            return;
        }
        StackTraceElement[] stackTrace = th.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(str2);
        sb.append(" at=");
        StringBuilder sb2 = new StringBuilder();
        if (stackTrace.length != 0) {
            sb2.append(stackTrace[0].getClassName()).append(':').append(stackTrace[0].getLineNumber());
        } else {
            sb2.append("");
        }
        sb.append(sb2.toString());
        logLine("error=".concat(sb.toString()));
    }

    public static void event(int i) {
        eventCounters.incrementAndGet(i);
    }

    public static synchronized void hook(String str, Throwable th) {
        // The latest status wins. LinkedHashMap keeps a name at its first-insertion position in
        // the summary.
        hookStatus.put(str, th == null ? "installed" : "FAILED");
        logLine("hook=" + str + " status=" + ((String) hookStatus.get(str)));
        if (th != null) {
            error("install-" + str, th);
        }
    }

    public static synchronized void state(Object obj) {
        try {
            sessionState = "running=" + OverlayTweaks.getFieldValue(obj, "running") + " feed=" + OverlayTweaks.getFieldValue(obj, "feed") + " firstRead=" + OverlayTweaks.getFieldValue(obj, "firstRead") + " rules=" + ((List) OverlayTweaks.getFieldValue(obj, "rules")).size() + " staged=" + ((Map) OverlayTweaks.getFieldValue(obj, "staged")).size();
            // Logs only when the state text changes, at most 16 times. Short-circuit means
            // unchanged states do not use up the quota.
            if (!sessionState.equals(lastState) && stateLogCount++ < 16) {
                lastState = sessionState;
                logLine("state " + sessionState + " elapsedMs=" + (SystemClock.uptimeMillis() - bootTimeMs) + eventCountsText());
            }
        } catch (Exception e) {
            error("state", e);
        }
    }
}
