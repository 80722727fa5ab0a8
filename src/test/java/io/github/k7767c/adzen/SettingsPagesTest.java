package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The 设置 pages (3, 7, 15), the 1-pixel keep-alive and the feature guide, driven through HomeActivity's own views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalData data = new LocalData(context);
    private ActivityController<HomeActivity> controller;

    @Test
    public void aboutSectionCarriesTheVersionAndOpensTheRewardDialog() throws Exception {
        HomeActivity activity = start(true);
        click(activity, "设置");
        View body = (View) OverlayTweaks.getFieldValue(activity, "body");
        assertEquals("检查最新版本(v0.2.24)", ((TextView) body.findViewWithTag("adzen_update_check")).getText().toString());
        body.findViewWithTag("adzen_reward_support").performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        assertNotNull(PageExtras.findTextView(reward.getWindow().getDecorView(), "感谢你的支持"));
        assertNotNull(first(reward.getWindow().getDecorView(), ImageView.class).getDrawable());
    }

    @Test
    public void deviceAdminRowAsksForActivationThenOpensTheAdminList() throws Exception {
        HomeActivity activity = start(true);
        click(activity, "设置");
        click(activity, "进入 后台保活");
        assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), "未激活，点按前往系统授权"));
        click(activity, "设备管理器");
        Intent request = shadowOf(activity).getNextStartedActivity();
        ComponentName admin = new ComponentName(context, AdzenDeviceAdmin.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        controller.pause().resume();
        idle();
        assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), "已激活，点按前往系统管理"));
        click(activity, "设备管理器");
        assertEquals("android.settings.DEVICE_ADMIN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void generalPageSavesSwitchesAndHintText() throws Exception {
        HomeActivity activity = start(true);
        click(activity, "设置");
        click(activity, "进入 通用设置");
        click(activity, "进入 打开系统无障碍设置");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        String[][] switches = {{"开屏自动识别（实验）", "detect"}, {"启用自动跳过", "running"}, {"记录节点详情", "details"},
                {"跳过后提醒", "remind"}, {"使用默认 Toast", "system_toast"}};
        for (String[] row : switches) {
            boolean before = data.flag(row[1], row[1].equals("running") || row[1].equals("remind"));
            ((Switch) described(activity, row[0])).performClick();
            assertEquals(row[1], !before, data.flag(row[1], before));
        }

        click(activity, "修改跳过提示语");
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = first(input.getWindow().getDecorView(), EditText.class);
        field.setText("x".repeat(41));
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("最多 40 个字", ShadowToast.getTextOfLatestToast());
        assertEquals("跳过", data.text("hint_text", "跳过"));
        field.setText("已为你跳过");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("已为你跳过", data.text("hint_text", ""));
        assertEquals("已为你跳过", ((TextView) activity.getWindow().getDecorView().findViewWithTag("skip_hint_value")).getText().toString());
    }

    @Test
    public void backgroundPageHidesRecentsStartsTheServiceAndOpensSystemPages() throws Exception {
        KeepService.active = KeepService.starting = false; // a KeepService of an earlier test
        HomeActivity activity = start(true);
        click(activity, "设置");
        click(activity, "进入 后台保活");
        assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), "服务未运行 ✕ ▾"));
        ((Switch) described(activity, "后台隐藏")).performClick();
        assertTrue(data.flag("hide_recents", false));
        ((Switch) described(activity, "前台常驻（常驻一条通知，降低被系统清理的概率）")).performClick();
        assertTrue(data.flag("foreground", false));
        assertEquals(KeepService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        String[][] buttons = {{"加入电池优化白名单", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"打开自启动 / 省电策略", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
                {"打开应用详情页", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] button : buttons) {
            PageExtras.findTextView(activity.getWindow().getDecorView(), button[0]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(button[1], opened.getAction());
            assertEquals("package:" + context.getPackageName(), opened.getDataString());
        }
    }

    @Test
    public void pixelKeepAliveAddsItsWindowAndTheMenuRemovesIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity activity = start(true);
        assertNotNull(pixel());
        click(activity, "更多操作");
        assertEquals("1像素view保活", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0);
        idle();
        assertFalse(data.flag("pixel_keep_alive", true));
        assertNull(pixel());
    }

    @Test
    public void withoutOverlayPermissionTheHintOffersToTurnItOff() throws Exception {
        start(false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1像素view保活", shadowOf(hint).getTitle().toString());
        assertNull(pixel());
        hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(data.flag("pixel_keep_alive", true));
    }

    @Test
    public void drawerOpensTheFeatureGuideAndItsSections() throws Exception {
        HomeActivity activity = start(true);
        click(activity, "主菜单");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("drawer_使用说明").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Adzen 功能说明".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog index = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sections = index.getListView();
        assertEquals("八戒：自动跳过", sections.getAdapter().getItem(0).toString());
        shadowOf(index).clickOnItem(3);
        AlertDialog section = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("验证码复制", shadowOf(section).getTitle().toString());
        assertTrue(first(section.getWindow().getDecorView(), TextView.class, "开启后，收到含验证码的通知时").isShown());
    }

    private HomeActivity start(boolean hintShown) {
        markPixelHintShown(hintShown);
        controller = startHome(null);
        return controller.get();
    }

    private static View pixel() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View view : windows.getViews())
            if ("Adzen · 1像素view保活".contentEquals(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle())) return view;
        return null;
    }

    private static void click(HomeActivity activity, String description) {
        described(activity, description).performClick();
        idle();
    }

    private static View described(HomeActivity activity, String description) {
        View view = findDescribed(activity, description);
        assertNotNull("no view described " + description, view);
        return view;
    }
}
