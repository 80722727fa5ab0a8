/*
 * Collects diagnostics for the view-hiding hooks in a host process and writes them through logSink
 * as tagged lines. boot records the host and starts a main-thread timer that calls logSummary;
 * hook, captured, state and error log their own lines, while event only bumps the eventCounters
 * slot matching eventNames. Methods that change the shared fields, except event, lock on the
 * class. Each kind of output has a cap (12 summaries, 3 scans, 16 state lines, 8 distinct errors),
 * so the log stays bounded.
 */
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
import java.util.concurrent.atomic.AtomicLongArray;

public final class DrawProbe {
    public static final String BUILD = "alipay9-c5840da";
    public static Handler mainHandler;
    /**
     * The position in this array is the index passed to event; for example, captured bumps index
     * 7, which is apply.
     */
    public static final String[] eventNames = new String[]{"preDraw", "setVisibility", "childDraw", "finalDraw", "publicDraw", "drawSuppressed", "showSuppressed", "apply", "activityEntry", "configOk", "configFailed", "alphaSuppressed", "mainWindowNormalized", "specificChildEntry", "alipayFinanceAnchor"};

    /**
     * Atomic so that event needs no lock; an index outside 0 to 14 throws.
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
     * Any Throwable from the sink is swallowed, so a logging failure never reaches the hooked
     * caller; the pid tells apart lines from several processes.
     */
    public static void logLine(String line) {
        try {
            logSink.accept("ADZEN_VIEW_DIAG alipay9-c5840da pid=" + android.os.Process.myPid() + " " + line);
        } catch (Throwable unused) {
        }
    }

    public static String eventCountsText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < eventNames.length; i++) {
            text.append(' ').append(eventNames[i]).append('=').append(eventCounters.get(i));
        }
        return text.toString();
    }

    public static synchronized void boot(String hostPackage, String hostProcess) {
        packageName = hostPackage;
        processName = hostProcess;
        bootTimeMs = SystemClock.uptimeMillis();
        logLine("loaded package=" + packageName + " process=" + processName + " sdk=" + Build.VERSION.SDK_INT);
        // The handler is made once, so a repeated boot updates the host names and boot time
        // without starting a second timer.
        if (mainHandler == null && Looper.getMainLooper() != null) {
            mainHandler = new Handler(Looper.getMainLooper());
            // The first summary runs at 2 s, then every 5 s until summaryCount reaches 12, which
            // is about 57 s after boot if nothing else calls logSummary.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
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
        // The post-increment tests the old value, so only calls 0 through 11 log.
        if (summaryCount++ >= 12) {
            return;
        }
        StringBuilder summary = new StringBuilder("summary elapsedMs=");
        summary.append(SystemClock.uptimeMillis() - bootTimeMs).append(" package=").append(packageName).append(' ').append(sessionState).append(" targets=").append(hiddenTargetCount).append(" hooks=").append(hookStatus);
        for (int i = 0; i < eventNames.length; i++) {
            summary.append(' ').append(eventNames[i]).append('=').append(eventCounters.get(i));
        }
        logLine(summary.toString());
    }

    public static synchronized void captured(NativeDrawGate.Owner owner, Map<View, Integer> hidden) {
        event(7);
        hiddenTargetCount = 0;
        for (Integer visibility : hidden.values()) {
            if (visibility == View.GONE) {
                hiddenTargetCount++;
            }
        }
        // The detailed scan runs for at most three calls with non-empty rules; other calls still
        // update the counters above.
        if (scanCount >= 3 || owner.rules.isEmpty()) {
            return;
        }
        scanCount++;
        try {
            Object session = owner.target.get();
            List views = OverlayTweaks.views((List) OverlayTweaks.invokeMethod(session, "roots", new Class[0]));
            int selectorCandidates = 0;
            int exactPairs = 0;
            for (Object node : views) {
                View view = (View) node;
                String text = StableViewRules.textOf(view);
                String resourceName = StableViewRules.resourceName(view);
                for (StableViewRules.Selector selector : (List<StableViewRules.Selector>) owner.rules) {
                    if ("hide".equals(selector.mode)) {
                        if (NativeCore.selectors(selector.text, selector.viewId, selector.activityName, selector.className, text, resourceName, owner.activityName, view.getClass().getName())) {
                            selectorCandidates++;
                            // Example: a node that matches two hide selectors, one with an empty
                            // viewPath and one with a different path, adds 2 candidates and 1
                            // exact pair.
                            if (selector.viewPath.isEmpty() || selector.viewPath.equals(StableViewRules.nativePath(view))) {
                                exactPairs++;
                            }
                        }
                    }
                }
            }
            logLine("scan nodes=" + views.size() + " selectorCandidates=" + selectorCandidates + " exactPairs=" + exactPairs + " hiddenTargets=" + hiddenTargetCount);
        } catch (Exception e) {
            error("scan", e);
        }
    }

    public static synchronized void error(String tag, Throwable error) {
        String key = tag + ":" + error.getClass().getName();
        // Keys combine the tag and the exception class, such as
        // scan:java.lang.NullPointerException; each key logs once, and at most 8 keys are ever
        // stored.
        if (reportedErrors.size() >= 8 || !reportedErrors.add(key)) {
            return;
        }
        StackTraceElement[] stackTrace = error.getStackTrace();
        StringBuilder message = new StringBuilder();
        message.append(key);
        message.append(" at=");
        if (stackTrace.length != 0) {
            message.append(stackTrace[0].getClassName()).append(':').append(stackTrace[0].getLineNumber());
        }
        logLine("error=".concat(message.toString()));
    }

    public static void event(int index) {
        eventCounters.incrementAndGet(index);
    }

    public static synchronized void hook(String name, Throwable failure) {
        // Putting the same name again overwrites its status but keeps its place in the summary's
        // ordering.
        hookStatus.put(name, failure == null ? "installed" : "FAILED");
        logLine("hook=" + name + " status=" + hookStatus.get(name));
        if (failure != null) {
            error("install-" + name, failure);
        }
    }

    public static synchronized void state(Object session) {
        try {
            // A null rules or staged value throws here and is reported under the state tag.
            sessionState = "running=" + OverlayTweaks.getFieldValue(session, "running") + " feed=" + OverlayTweaks.getFieldValue(session, "feed") + " firstRead=" + OverlayTweaks.getFieldValue(session, "firstRead") + " rules=" + ((List) OverlayTweaks.getFieldValue(session, "rules")).size() + " staged=" + ((Map) OverlayTweaks.getFieldValue(session, "staged")).size();
            // Only changed states are logged, at most 16; the && keeps stateLogCount unchanged
            // when the state has not changed, and sessionState is refreshed for summaries even
            // when nothing is logged.
            if (!sessionState.equals(lastState) && stateLogCount++ < 16) {
                lastState = sessionState;
                logLine("state " + sessionState + " elapsedMs=" + (SystemClock.uptimeMillis() - bootTimeMs) + eventCountsText());
            }
        } catch (Exception e) {
            error("state", e);
        }
    }
}
