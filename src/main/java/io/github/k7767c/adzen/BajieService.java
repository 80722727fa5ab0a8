package io.github.k7767c.adzen;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import io.github.k7767c.adzen.engine.DecisionEngine;
import io.github.k7767c.adzen.engine.Rule;
import io.github.k7767c.adzen.engine.WindowSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 八戒: reads the active window of other apps, lets DecisionEngine pick the skip target, clicks it
 * and records it; the page-6 extensions run when no rule fires. Everything runs on the main thread.
 */
public final class BajieService extends AccessibilityService {
    private static volatile boolean connected;
    private static volatile Diagnosis last;

    /** Wait that merges a burst of events into one scan; `fast` shortens it. */
    private static final long MERGE_MS = 150, FAST_MERGE_MS = 40;
    private static final long HEARTBEAT_MS = 60_000, EXTENSION_COOLDOWN_MS = 1500;
    private static final Set<String> INSTALLERS =
            Set.of("com.android.packageinstaller", "com.google.android.packageinstaller");
    private static final Set<String> VIDEO_APPS = Set.of("com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.lite", "com.smile.gifmaker", "com.kuaishou.nebula");
    private static final List<String> UPDATE_CUES = List.of("新版本", "发现新版", "版本更新",
            "更新提示", "升级提示", "立即更新", "立即升级");
    private static final Set<String> UPDATE_OPTIONS = Set.of("暂不更新", "暂不升级", "稍后更新",
            "以后更新", "以后再说", "稍后再说", "下次再说", "忽略此版本");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DecisionEngine engine = new DecisionEngine();
    private final Map<String, Boolean> activityClasses = new HashMap<>();
    private LocalData data;
    private SkipHint hint;
    private AssistOverlay overlay;
    private boolean pending;
    private String activityPackage = "", activity = "";
    private String extensionKey = "";
    private long extensionAt;

    private final Runnable scan = this::scan;
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            GuardHealth.write(BajieService.this);
            if (connected) main.postDelayed(this, HEARTBEAT_MS);
        }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener preferences = (shared, key) -> {
        if ("overlay".equals(key) && overlay != null) overlay.sync();
    };

    static boolean connected() {
        return connected;
    }

    static String diagnostic() {
        Diagnosis diagnosis = last;
        if (diagnosis == null)
            return connected ? "尚未收到其他应用的窗口事件" : "服务未连接，未读取任何窗口";
        return "最近应用：" + diagnosis.packageName()
                + "\n最近页面：" + (diagnosis.activity().isEmpty() ? "未识别" : diagnosis.activity())
                + "\n生效规则：" + diagnosis.rules()
                + "\n最近决策：" + diagnosis.decision()
                + (diagnosis.reason().isEmpty() ? "" : "\n未点击原因：" + diagnosis.reason());
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        data = new LocalData(this);
        hint = new SkipHint(this);
        overlay = new AssistOverlay(this);
        connected = true;
        data.preferences().registerOnSharedPreferenceChangeListener(preferences);
        overlay.sync();
        main.removeCallbacks(heartbeat);
        heartbeat.run();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!connected || event == null) return;
        CharSequence pkg = event.getPackageName();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && pkg != null
                && event.getClassName() != null && !getPackageName().contentEquals(pkg)
                && isActivity(pkg.toString(), event.getClassName().toString())) {
            activityPackage = pkg.toString();
            activity = event.getClassName().toString();
        }
        if (pending) return;
        pending = true;
        main.postDelayed(scan, data.flag("fast", false) ? FAST_MERGE_MS : MERGE_MS);
    }

    /** A window class counts as the activity only when the app declares it as one; cached. */
    private boolean isActivity(String pkg, String className) {
        String key = pkg + "/" + className;
        Boolean known = activityClasses.get(key);
        if (known != null) return known;
        boolean result;
        try {
            getPackageManager().getActivityInfo(new ComponentName(pkg, className), 0);
            result = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            result = false;
        }
        if (activityClasses.size() > 256) activityClasses.clear();
        activityClasses.put(key, result);
        return result;
    }

    private void scan() {
        pending = false;
        if (!connected) return;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return;
        CharSequence rootPackage = root.getPackageName();
        String pkg = rootPackage == null ? "" : rootPackage.toString();
        if (pkg.isEmpty()) {
            root.recycle();
            return;
        }
        String screen = pkg.equals(activityPackage) ? activity : "";
        long now = SystemClock.elapsedRealtime();
        // Every foreground app is observed, so leaving an app and coming back starts a new entry.
        engine.observe(pkg, screen, now);
        // The app's own windows are never acted on, and never replace what the diagnostic shows.
        if (pkg.equals(getPackageName())) {
            root.recycle();
            return;
        }
        String reason = !data.flag("running", true) ? "自动跳过已暂停"
                : data.packages("whitelist").contains(pkg) ? "应用在白名单中"
                : data.packages("disabled").contains(pkg) ? "应用已暂停跳过" : "";
        if (!reason.isEmpty()) {
            root.recycle();
            last = new Diagnosis(pkg, screen, "未读取", "未点击", reason);
            return;
        }
        List<Rule> rules = data.executionRules(pkg);
        boolean detect = data.flag("detect", false);
        int enabled = 0;
        for (Rule rule : rules) if (rule.enabled()) enabled++;
        String inForce = enabled + " 条启用（共 " + rules.size() + " 条）· 开屏自动识别"
                + (detect ? "开启" : "关闭");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try (AccessibilityFrame frame = new AccessibilityFrame(root, pkg, metrics.widthPixels,
                metrics.heightPixels, screen)) {
            DecisionEngine.Decision decision = engine.decide(frame.snapshot, screen, rules, detect, now);
            if (decision == null) {
                String extension = extensions(frame, pkg, screen, now);
                last = new Diagnosis(pkg, screen, inForce, extension.isEmpty() ? "未点击" : "扩展：" + extension,
                        extension.isEmpty() ? engine.reason() + "（窗口 " + frame.snapshot.targets().size() + " 个控件）" : "");
                return;
            }
            WindowSnapshot.Target target = decision.target();
            String action = press(frame, target);
            if (action == null) {
                last = new Diagnosis(pkg, screen, inForce, "命中「" + decision.title() + "」",
                        "控件点击和坐标手势都被系统拒绝");
                return;
            }
            data.recordSkip(decision, screen, label(target), target.viewId(), action);
            hint.show();
            last = new Diagnosis(pkg, screen, inForce, "已点击「" + decision.title() + "」（"
                    + SkipLog.source(data, decision.ruleId()) + " · " + action + "）", "");
        } catch (RuntimeException e) {
            last = new Diagnosis(pkg, screen, inForce, "未点击", "读取窗口失败：" + e.getClass().getSimpleName());
        }
    }

    /**
     * Runs the page-6 switches in the order teen, update, install, video. Returns the recorded
     * title, or "" when none applied.
     */
    private String extensions(AccessibilityFrame frame, String pkg, String screen, long now) {
        WindowSnapshot snapshot = frame.snapshot;
        String title = "";
        WindowSnapshot.Target target = null;
        if (data.flag("teen", false) && mentions(snapshot, List.of("青少年模式"))
                && (target = option(snapshot, Set.of("我知道了"))) != null) title = "关闭青少年模式提示";
        else if (data.flag("update", false) && mentions(snapshot, UPDATE_CUES)
                && (target = option(snapshot, UPDATE_OPTIONS)) != null) title = "关闭应用升级提示";
        else if (data.flag("install", false) && INSTALLERS.contains(pkg)
                && mentions(snapshot, List.of("要安装此应用吗", "是否要安装此应用", "install this app"))
                && !mentions(snapshot, List.of("未知", "风险", "unknown", "Unknown"))
                && (target = option(snapshot, Set.of("安装", "Install"))) != null) title = "自动安装";
        else if (data.flag("video", false) && VIDEO_APPS.contains(pkg) && mentions(snapshot, List.of("推荐"))) {
            for (WindowSnapshot.Target candidate : snapshot.targets()) {
                String kind = videoKind(label(candidate));
                if (kind != null) {
                    target = candidate;
                    title = "划过" + kind;
                    break;
                }
            }
        }
        if (target == null) return "";
        String key = pkg + "/" + title;
        if (key.equals(extensionKey) && now - extensionAt < EXTENSION_COOLDOWN_MS) return "";
        String action = title.startsWith("划过") ? (swipe(snapshot) ? "gesture" : null) : press(frame, target);
        if (action == null) return "";
        extensionKey = key;
        extensionAt = now;
        data.recordExtension(pkg, screen, title, label(target), target.viewId());
        return title;
    }

    private String videoKind(String label) {
        if (label.isEmpty() || label.length() > 12) return null;
        if (data.flag("video_ad", false) && label.contains("广告")) return "广告视频";
        if (data.flag("video_goods", false) && (label.contains("购物") || label.contains("商品")
                || label.contains("小黄车"))) return "购物视频";
        if (data.flag("video_live", false) && (label.contains("直播中") || label.contains("直播间")))
            return "直播视频";
        return null;
    }

    private static boolean mentions(WindowSnapshot snapshot, List<String> cues) {
        for (WindowSnapshot.Target target : snapshot.targets())
            for (String cue : cues)
                if (target.text().contains(cue) || target.description().contains(cue)) return true;
        return false;
    }

    /** A safe target whose whole label is one of the options. */
    private static WindowSnapshot.Target option(WindowSnapshot snapshot, Set<String> options) {
        for (WindowSnapshot.Target target : snapshot.targets())
            if (options.contains(label(target)) && target.safe(snapshot.width(), snapshot.height())) return target;
        return null;
    }

    private static String label(WindowSnapshot.Target target) {
        return (target.text().isEmpty() ? target.description() : target.text()).trim();
    }

    /**
     * Clicks through the target's action token; when that node refuses ACTION_CLICK, taps the
     * centre of the target's bounds. Returns "click", "gesture" or null.
     */
    private String press(AccessibilityFrame frame, WindowSnapshot.Target target) {
        int token = target.actionToken() >= 0 ? target.actionToken() : target.token();
        if (token < frame.nodes.size() && frame.nodes.get(token).performAction(AccessibilityNodeInfo.ACTION_CLICK))
            return "click";
        Path path = new Path();
        path.moveTo((target.left() + target.right()) / 2f, (target.top() + target.bottom()) / 2f);
        return gesture(path, 50) ? "gesture" : null;
    }

    /** Swipes up over the middle half of the screen, to the next video. */
    private boolean swipe(WindowSnapshot snapshot) {
        Path path = new Path();
        path.moveTo(snapshot.width() / 2f, snapshot.height() * 0.75f);
        path.lineTo(snapshot.width() / 2f, snapshot.height() * 0.25f);
        return gesture(path, 250);
    }

    private boolean gesture(Path path, long duration) {
        try {
            return dispatchGesture(new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (!connected) return;
        connected = false;
        main.removeCallbacks(scan);
        main.removeCallbacks(heartbeat);
        pending = false;
        data.preferences().unregisterOnSharedPreferenceChangeListener(preferences);
        overlay.close();
        hint.close();
        GuardHealth.write(this);
    }

    private record Diagnosis(String packageName, String activity, String rules, String decision, String reason) {}
}
