package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.github.k7767c.adzen.engine.Rule;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 八戒 pages of HomeActivity, started from the launcher and driven through their own buttons. */
@RunWith(RobolectricTestRunner.class)
public class BajiePagesTest {
    private static final String NEWS = "com.example.news", VIDEO = "com.example.video";
    private static final String GKD = "{ id: 1, name: 't', version: 1, apps: [{ id: '" + NEWS + "', groups: "
            + "[{ key: 1, name: '开屏广告', rules: [{ key: 0, matches: '[vid=\"skip\"]' }] }] }] }";
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalData data = new LocalData(context);
    private HomeActivity activity;

    @Test
    public void homeSwitchesAndClickLogOpenTheRule() throws Exception {
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ((ShadowActivityManager) Shadow.extract(context.getSystemService(ActivityManager.class))).setAppTasks(List.of(task));
        data.recordSkip(NEWS, "", "新闻开屏", "跳过", "", false);
        start();
        click("启用自动跳过");
        assertFalse(data.flag("running", true));
        assertNotNull(find(root(), hasText("自动跳过已暂停")));
        click("打开悬浮窗");
        assertTrue(data.flag("overlay", false));
        click("隐藏应用后台");
        assertTrue(((ShadowAppTask) Shadow.extract(task)).isExcludedFromRecents());
        KeepService.active = KeepService.starting = false; // a KeepService of an earlier test
        click("保持前台运行");
        assertEquals(KeepService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNull(find(root(), hasDescription("此为误点击")));
        click("记录点击日志");
        assertNotNull(find(root(), view -> view instanceof TextView label && label.getText().toString().contains("\n命中规则：新闻开屏\n")));
        click("此为误点击");
        assertEquals(17, (int) OverlayTweaks.getFieldValue(activity, "selected"));
        assertNotNull(find(root(), hasText("本次跳过")));
        assertNotNull(find(root(), view -> view instanceof TextView label && label.getText().toString().startsWith("命中规则：新闻开屏")));
    }

    @Test
    public void appsListSearchesSwitchesHidesAndRefreshes() throws Exception {
        install(NEWS, "新闻");
        install(VIDEO, "视频");
        start();
        click("自动跳过");
        waitFor(() -> find(root(), hasDescription("启用应用 " + NEWS)) != null);
        EditText search = (EditText) find(root(), view -> view instanceof EditText field && "搜索应用名称或包名".contentEquals(field.getHint()));
        search.setText("视频");
        assertNull(find(root(), hasDescription("启用应用 " + NEWS)));
        search.setText("");
        click("启用应用 " + NEWS);
        assertEquals(Set.of(NEWS), data.packages("disabled"));
        menu(activity, "隐藏未启用应用");
        assertNull(find(root(), hasDescription("启用应用 " + NEWS)));
        menu(activity, "全部禁用");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Set.of(NEWS, VIDEO), data.packages("disabled"));
        menu(activity, "全部启用");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(data.packages("disabled").isEmpty());

        install("com.example.third", "新装");
        View scroll = (View) OverlayTweaks.getFieldValue(activity, "scroll");
        long at = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 120},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent event = MotionEvent.obtain(at, at += 16, step[0], 10, step[1], 0);
            scroll.dispatchTouchEvent(event);
            event.recycle();
        }
        waitFor(() -> find(root(), hasDescription("启用应用 com.example.third")) != null);
    }

    @Test
    public void appRulesAddEditDeleteSwitchAndWhitelist() throws Exception {
        install(NEWS, "新闻");
        data.subscription("https://127.0.0.1/gkd.json5", GKD);
        Rule subscribed = data.rules().get(0);
        start();
        click("自动跳过");
        waitFor(() -> find(root(), hasDescription("查看应用规则 " + NEWS)) != null);
        click("查看应用规则 " + NEWS);
        assertEquals("新闻", ((TextView) OverlayTweaks.getFieldValue(activity, "heading")).getText().toString());

        click("＋ 添加专属规则");
        dialogEditTexts().get(0).setText("新闻开屏");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Rule own = data.localRules().get(0);
        assertEquals(List.of("新闻开屏", "跳过", NEWS, true), List.of(own.title(), own.text(), own.packageName(), own.enabled()));
        click("专属规则 " + own.id());
        dialogEditTexts().get(1).setText("关闭");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("关闭", data.localRules().get(0).text());
        assertEquals(own.id(), data.localRules().get(0).id());
        click("启用规则 新闻开屏");
        click("专属规则 " + own.id());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data.localRules().get(0).enabled());

        click("启用规则 " + subscribed.title());
        assertFalse(data.rules().stream().filter(rule -> rule.id().equals(subscribed.id())).findFirst().orElseThrow().enabled());
        click("启用规则 开屏“跳过”");
        assertFalse(data.executionRules(NEWS).stream().filter(rule -> rule.id().equals("factory:skip")).findFirst().orElseThrow().enabled());
        assertTrue(data.executionRules("com.example.other").stream().filter(rule -> rule.id().equals("factory:skip")).findFirst().orElseThrow().enabled());

        find(root(), hasDescription("专属规则 " + own.id())).performLongClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(data.localRules().isEmpty());
        menu(activity, "加入白名单");
        assertTrue(data.packages("whitelist").contains(NEWS));
        assertNotNull(find(root(), hasText("此应用在白名单中，不执行跳过。")));
    }

    @Test
    public void globalRulesPageSwitchesDetectAndGlobalDefaults() throws Exception {
        start();
        click("自动跳过");
        menu(activity, "全局规则");
        assertEquals("全局规则", ((TextView) OverlayTweaks.getFieldValue(activity, "heading")).getText().toString());
        click("开屏自动识别（实验）");
        assertTrue(data.flag("detect", false));
        click("启用规则 开屏“跳过广告”");
        assertEquals(Set.of("factory:skip-ad"), data.packages("factory_disabled"));
    }

    @Test
    public void localRulesPasteExclusiveExportTooLargeAndClear() throws Exception {
        data.subscription("https://127.0.0.1/gkd.json5", GKD);
        start();
        click("本地规则");
        click("粘贴 JSON");
        dialogEditTexts().get(0).setText(new JSONObject().put("schema", 1).put("rules", new org.json.JSONArray().put(new JSONObject()
                .put("id", "mine").put("package", NEWS).put("title", "我的").put("text", "跳过").put("viewId", "")
                .put("enabled", true).put("cooldownMillis", 3000).put("limitPerSession", 2))).toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已导入 1 条规则，默认停用", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("mine"), data.localRules().stream().map(Rule::id).toList());
        assertFalse(data.localRules().get(0).enabled());
        assertEquals(2, data.executionRules(NEWS).size() - 3);
        click("本地规则独占");
        assertEquals(List.of("mine"), data.executionRules(NEWS).subList(0, data.executionRules(NEWS).size() - 3).stream().map(Rule::id).toList());

        click("导出本地规则为文件");
        JSONObject exported = new JSONObject(export());
        assertEquals(1, exported.getJSONArray("rules").length());
        assertEquals("mine", exported.getJSONArray("rules").getJSONObject(0).getString("id"));

        click("导入规则文件");
        open("{\"schema\":1,\"rules\":[],\"pad\":\"" + "x".repeat(1 << 20) + "\"}", "操作失败：规则文件超过 1 MiB");

        click("清空本地规则");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(data.localRules().isEmpty());
        assertEquals(1, data.rules().size());
    }

    @Test
    public void subscriptionsAddUpdateDetailsDeleteAndReset() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
        server.createContext("/", exchange -> {
            byte[] body = GKD.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/gkd.json5");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String good = "http://127.0.0.1:" + server.getAddress().getPort() + "/gkd.json5";
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.json5";
        try {
            data.remove("factory:skip");
            start();
            click("规则订阅");
            EditText address = (EditText) find(root(), hasDescription("GKD 订阅地址"));
            address.setText("ftp://127.0.0.1/x");
            click("添加 GKD 订阅");
            assertNotNull(address.getError());
            assertEquals(0, data.subscriptions().length());
            for (String url : List.of(good, missing)) {
                ((EditText) find(root(), hasDescription("GKD 订阅地址"))).setText(url);
                click("添加 GKD 订阅");
            }
            assertEquals(2, data.subscriptions().length());

            click("更新 GKD 订阅");
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已更新 1 个来源，载入/转换 1 条"));
            Rule converted = data.rules().get(0);
            assertTrue(data.isSubscriptionRule(converted));
            assertEquals(NEWS + ":id/skip", converted.viewId());
            assertEquals("订阅下载失败：HTTP 404", data.subscriptions().getJSONObject(0).getString("lastError"));
            assertEquals(missing, data.subscriptions().getJSONObject(0).getString("url"));

            click("长按删除订阅 " + good);
            assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("载入/转换：1 条"));
            pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
            find(root(), hasDescription("长按删除订阅 " + missing)).performLongClick();
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> data.subscriptions().length() == 1);
            assertEquals(1, data.rules().size());

            click("恢复默认内置规则");
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(data.packages("factory_disabled").isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void menuExportsAndImportsAllRules() throws Exception {
        data.subscription("https://127.0.0.1/gkd.json5", GKD);
        data.put(new Rule("mine", NEWS, "我的", "跳过", "", true, 3000, 2, true));
        start();
        click("跳过统计");
        menu(activity, "导出规则");
        String all = export();
        assertEquals(2, new JSONObject(all).getJSONArray("rules").length());
        data.clearLocalRules();
        menu(activity, "导入规则");
        open(all, "已导入 2 条规则，默认停用");
        assertTrue(data.localRules().stream().anyMatch(rule -> rule.id().equals("mine") && !rule.enabled()));
    }

    /** Starts from the launcher and answers the first-start keep-alive hint with "稍后". */
    private void start() {
        activity = startHome(null).get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(350));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
    }

    private static void install(String pkg, String label) {
        installApp(pkg, 10_000 + Math.abs(pkg.hashCode() % 9000), label);
    }

    /** Answers the save request with a document (as a provider would hand one) and returns what was written. */
    private String export() {
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        Uri uri = Uri.parse("content://documents/" + System.nanoTime());
        shadowOf(context.getContentResolver()).registerOutputStream(uri, written);
        answer(Intent.ACTION_CREATE_DOCUMENT, uri, "规则已导出");
        return written.toString(StandardCharsets.UTF_8);
    }

    private void open(String content, String outcome) {
        Uri uri = Uri.parse("content://documents/" + System.nanoTime());
        shadowOf(context.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        answer(Intent.ACTION_OPEN_DOCUMENT, uri, outcome);
    }

    /** Answers the document request the activity just started and waits for its toast. */
    private void answer(String action, Uri uri, String outcome) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> outcome.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the shown view, on the screen or in the latest dialog, labelled or described so. */
    private void click(String label) {
        Predicate<View> match = hasDescription(label).or(hasText(label));
        View target = find(root(), match);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (target == null && dialog != null && dialog.isShowing()) target = find(dialog.getWindow().getDecorView(), match);
        assertNotNull(label, target);
        target.performClick();
        idle();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }
}
