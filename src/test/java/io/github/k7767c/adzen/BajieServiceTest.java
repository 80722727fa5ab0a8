package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import io.github.k7767c.adzen.engine.Rule;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BajieServiceTest {
    private static final String APP = "com.example.news";
    private ServiceController<BajieService> controller;
    private BajieService service;
    private LocalData data;
    private int width, height;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(BajieService.class).create();
        service = controller.get();
        service.onServiceConnected();
        data = new LocalData(service);
        width = service.getResources().getDisplayMetrics().widthPixels;
        height = service.getResources().getDisplayMetrics().heightPixels;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void clicksRuleTargetOnceAndRecordsIt() throws Exception {
        data.put(new Rule("local-skip", APP, "新闻开屏", "跳过", "", true, 5000, 5, false));
        // The factory "跳过" rule has a cooldown of its own; switched off for this app so only the
        // local rule's cooldown is in play.
        data.setAppDefault(APP, "factory:skip", false);
        data.setFlag("details", true);
        AccessibilityNodeInfo skip = button(APP, "跳过", width - 90, 20);
        show(APP, button(APP, "广告详情", 10, 200), skip);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(skip).getPerformedActions());
        JSONObject entry = data.history().getJSONObject(0);
        assertEquals("local-skip", entry.getString("ruleId"));
        assertEquals("click", entry.getString("action"));
        assertEquals(1, data.total());
        assertEquals("跳过", data.recentClick().getString("text"));
        assertTrue(BajieService.connected());

        show(APP, skip);
        assertEquals(1, shadowOf(skip).getPerformedActions().size());
        assertEquals(1, data.history().length());
    }

    @Test
    public void leavesWhitelistedAppAndPausedServiceAlone() throws Exception {
        data.put(new Rule("local-skip", APP, "新闻开屏", "跳过", "", true, 0, 5, false));
        AccessibilityNodeInfo skip = button(APP, "跳过", width - 90, 20);
        data.packages("whitelist", Set.of(APP));
        show(APP, skip);
        assertTrue(BajieService.diagnostic().contains("白名单"));
        data.packages("whitelist", Set.of());
        data.setFlag("running", false);
        show(APP, skip);
        assertTrue(shadowOf(skip).getPerformedActions().isEmpty());
        assertEquals(0, data.history().length());
    }

    @Test
    public void detectFindsSplashButtonOnlyWhenOn() throws Exception {
        AccessibilityNodeInfo skip = button(APP, "跳过 3s", width - 90, 20);
        show(APP, skip);
        assertTrue(shadowOf(skip).getPerformedActions().isEmpty());
        data.setFlag("detect", true);
        show(APP, skip);
        assertEquals(1, shadowOf(skip).getPerformedActions().size());
        JSONObject entry = data.history().getJSONObject(0);
        assertEquals(SkipLog.AUTOMATIC, entry.getString("ruleId"));
        assertTrue(entry.getBoolean("automatic"));
        assertEquals(1, data.automaticTotal());
    }

    @Test
    public void teenPromptPressesIKnowOnlyWhenOn() throws Exception {
        AccessibilityNodeInfo enter = button(APP, "开启青少年模式", 20, 300);
        AccessibilityNodeInfo dismiss = button(APP, "我知道了", 180, 300);
        AccessibilityNodeInfo message = button(APP, "为呵护未成年人健康成长，平台推出青少年模式", 20, 150);
        message.setClickable(false);
        show(APP, message, enter, dismiss);
        assertTrue(shadowOf(dismiss).getPerformedActions().isEmpty());
        data.setFlag("teen", true);
        show(APP, message, enter, dismiss);
        assertEquals(1, shadowOf(dismiss).getPerformedActions().size());
        assertTrue(shadowOf(enter).getPerformedActions().isEmpty());
        JSONObject entry = data.history().getJSONObject(0);
        assertEquals("extension", entry.getString("kind"));
        assertEquals(0, data.total());
    }

    @Test
    public void diagnosticNamesLastOtherAppSeen() {
        show(APP, button(APP, "首页", 10, 200));
        show(service.getPackageName(), button(service.getPackageName(), "设置", 10, 200));
        assertTrue(BajieService.diagnostic().contains("最近应用：" + APP));
    }

    @Test
    public void overlayFollowsItsFlag() {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        data.setFlag("overlay", true);
        assertEquals(1, windows.getViews().size());
        data.setFlag("overlay", false);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void updateAndInstallerPromptsArePressedOnlyWhenOn() throws Exception {
        AccessibilityNodeInfo cue = button(APP, "发现新版本 2.0", 20, 150);
        cue.setClickable(false);
        AccessibilityNodeInfo now = button(APP, "立即更新", 20, 300), later = button(APP, "暂不更新", 180, 300);
        show(APP, cue, now, later);
        assertTrue(shadowOf(later).getPerformedActions().isEmpty());
        data.setFlag("update", true);
        show(APP, cue, now, later);
        assertEquals(1, shadowOf(later).getPerformedActions().size());
        assertTrue(shadowOf(now).getPerformedActions().isEmpty());
        assertEquals("关闭应用升级提示", data.history().getJSONObject(0).getString("rule"));

        String installer = "com.android.packageinstaller";
        AccessibilityNodeInfo question = button(installer, "要安装此应用吗？", 20, 150);
        question.setClickable(false);
        AccessibilityNodeInfo install = button(installer, "安装", 180, 400);
        data.setFlag("install", true);
        AccessibilityNodeInfo risk = button(installer, "来自未知来源的应用存在风险", 20, 200);
        risk.setClickable(false);
        show(installer, question, risk, install);
        assertTrue(shadowOf(install).getPerformedActions().isEmpty());
        show(installer, question, install);
        assertEquals(1, shadowOf(install).getPerformedActions().size());
        JSONObject entry = data.history().getJSONObject(0);
        assertEquals("自动安装", entry.getString("rule"));
        assertEquals(installer, entry.getString("package"));
        assertEquals(0, data.total());
    }

    @Test
    public void videoSwipesPastOnlyTheChosenKindOncePerCooldown() throws Exception {
        String video = "com.ss.android.ugc.aweme";
        AccessibilityNodeInfo tab = button(video, "推荐", 20, 20), ad = button(video, "广告", 20, 300);
        ShadowAccessibilityService shadow = Shadow.extract(service);
        data.setFlag("video", true);
        show(video, tab, ad);
        assertTrue(shadow.getGesturesDispatched().isEmpty());
        data.setFlag("video_ad", true);
        show(video, tab, ad);
        show(video, tab, ad);
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertTrue(shadowOf(ad).getPerformedActions().isEmpty());
        assertEquals("划过广告视频", data.history().getJSONObject(0).getString("rule"));
        assertEquals(1, data.history().length());
    }

    @Test
    public void fastShortensTheWaitBeforeTheScan() throws Exception {
        data.put(new Rule("local-skip", APP, "新闻开屏", "跳过", "", true, 0, 5, false));
        AccessibilityNodeInfo skip = button(APP, "跳过", width - 90, 20);
        send(APP, skip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(shadowOf(skip).getPerformedActions().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        data.setFlag("fast", true);
        AccessibilityNodeInfo again = button(APP, "跳过", width - 90, 20);
        send(APP, again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, shadowOf(again).getPerformedActions().size());
    }

    private AccessibilityNodeInfo button(String pkg, String text, int left, int top) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setText(text);
        node.setBoundsInScreen(new Rect(left, top, left + 80, top + 40));
        node.setVisibleToUser(true);
        node.setEnabled(true);
        node.setClickable(true);
        return node;
    }

    /** Puts a window with these children in front, sends its event and waits out the merge delay. */
    private void show(String pkg, AccessibilityNodeInfo... children) {
        send(pkg, children);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void send(String pkg, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setBoundsInScreen(new Rect(0, 0, width, height));
        root.setVisibleToUser(true);
        root.setEnabled(true);
        for (AccessibilityNodeInfo child : children) shadowOf(root).addChild(child);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".MainActivity");
        service.onAccessibilityEvent(event);
    }
}
