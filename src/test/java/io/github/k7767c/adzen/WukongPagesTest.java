package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 悟空 as the app joins it: page 2, the ROOT page 11 and the hosts page 12, with su on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class WukongPagesTest {
    private static final String OLD_HOSTS = "127.0.0.1 localhost\n";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("independent_v1", 0);
    private ActivityController<HomeActivity> controller;
    private File device;

    @Before public void device() throws Exception {
        device = temp.newFolder("device");
        File hosts = new File(device, "system/etc/hosts");
        hosts.getParentFile().mkdirs();
        Files.writeString(hosts.toPath(), OLD_HOSTS);
        System.setProperty(RootActions.SU, new File("stubs/root/su").getAbsolutePath() + " " + device);
    }

    @After public void reset() {
        System.clearProperty(RootActions.SU);
        XposedServiceHelper.die();
    }

    @Test public void wukongShowsActivationAndOpensItsPages() {
        HomeActivity activity = start();
        click(activity, "悟空");
        CheckBox active = (CheckBox) find(activity.getWindow().getDecorView(), "Xposed模块激活状态");
        assertFalse(active.isChecked());
        XposedServiceHelper.bind(new XposedService());
        active.performClick();
        idle();
        assertTrue(active.isChecked());
        assertTrue(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("已检测到模块接入"));
        ShadowDialog.getLatestDialog().dismiss();
        String[][] rows = {{"屏蔽 View", "屏蔽"}, {"守护模块", "守护模块"}, {"系统 hosts 替换", "系统 hosts 替换"}};
        for (String[] row : rows) {
            click(activity, row[0]);
            assertTrue(row[1], shownText(activity.getWindow().getDecorView()).startsWith("‹\n" + row[1] + "\n"));
            click(activity, "返回");
        }
    }

    /** Enable opens the root manager's superuser screen, then installs the guard when the user comes back. */
    @Test public void rootPageEnablesHardensReportsClearsAndDisablesTheGuard() throws Exception {
        ComponentName magisk = new ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.ui.MainActivity");
        installApp(magisk.getPackageName(), 0, null);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(magisk);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(magisk, launcher);
        // The first-start hint of the 1-pixel keep-alive would sit on top of the page's dialogs.
        markPixelHintShown(true);
        HomeActivity activity = start();
        click(activity, "悟空");
        click(activity, "守护模块");
        click(activity, "启用ROOT增强");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent opened;
        do opened = shadowOf(activity).getNextStartedActivity();
        while (opened.getComponent() == null || !opened.getComponent().equals(magisk));
        assertEquals("superuser", opened.getStringExtra("section"));
        int shown = ShadowToast.shownToastCount();
        controller.pause().resume();
        String report = awaitToast(shown);
        assertTrue(report, report.contains("守护进程已启动") && report.contains("守护模块：已安装"));
        assertTrue(preferences.getBoolean("root_boost", false));
        // The guard loop starts the recovery service by a component name the app declares.
        String am = Files.readString(new File(device, "data/system/am.log").toPath()).trim();
        ComponentName recovery = ComponentName.unflattenFromString(am.substring(am.indexOf(' ') + 1));
        assertNotNull(context.getPackageManager().resolveService(new Intent().setComponent(recovery), 0));

        click(activity, "立即加固一次");
        shown = ShadowToast.shownToastCount();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("未找到运行中的Adzen进程", awaitToast(shown));

        Files.writeString(new File(device, "data/adb/adzen/guard.log").toPath(), "01-01 00:00:00 守护启动\n");
        shown = ShadowToast.shownToastCount();
        menu(activity, "清除日志");
        assertEquals("已清理守护日志（28 字节）", awaitToast(shown));
        assertEquals(0, new File(device, "data/adb/adzen/guard.log").length());
        assertTrue(preferences.getString("root_last", "").startsWith("守护模块：已安装\n"));

        assertEquals("守护模块已移除，守护进程已停止", clickForToast(activity, "关闭开机守护"));
        assertFalse(preferences.getBoolean("root_boost", true));
        assertFalse(new File(device, "data/adb/modules/adzen_guard").exists());
    }

    /** The recovery service the guard starts leaves a heartbeat that the status check reports. */
    @Test public void recoveryServiceWritesTheHeartbeatThatStatusShows() throws Exception {
        preferences.edit().putBoolean("root_boost", true).commit();
        ServiceController<GuardRecoveryService> service = Robolectric.buildService(GuardRecoveryService.class).create().startCommand(0, 1);
        File heartbeat = new File(context.getFilesDir(), "guard-heartbeat");
        String[] beat = Files.readString(heartbeat.toPath()).trim().split(" ");
        assertEquals(String.valueOf(android.os.Process.myPid()), beat[0]);
        assertEquals("1", beat[4]);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertFalse(preferences.getBoolean("root_boost", true));
        assertTrue(Files.readString(heartbeat.toPath()).trim().endsWith(" 0"));

        HomeActivity activity = start();
        click(activity, "悟空");
        click(activity, "守护模块");
        String status = clickForToast(activity, "检查独立模块状态");
        assertTrue(status, status.startsWith("守护模块：未安装\n") && status.contains("秒前（PID " + beat[0] + "）"));
    }

    @Test public void hostsPageAddsImportsPreviewsAppliesChecksAndRestores() throws Exception {
        HomeActivity activity = start();
        click(activity, "悟空");
        click(activity, "系统 hosts 替换");
        click(activity, "替换系统 hosts 文件，替换");
        assertEquals("请先导入或添加屏蔽域名", ShadowToast.getTextOfLatestToast());

        EditText domain = (EditText) find(activity.getWindow().getDecorView(), "添加明确域名，例如 ads.example.com");
        domain.setText("ads.example.com/path");
        click(activity, "添加屏蔽域名");
        assertEquals("请输入明确域名，不包含网址路径或通配符", domain.getError().toString());
        ((EditText) find(activity.getWindow().getDecorView(), "添加明确域名，例如 ads.example.com")).setText("Ads.Example.COM");
        click(activity, "添加屏蔽域名");
        assertEquals(Set.of("ads.example.com"), preferences.getStringSet("domains", Set.of()));
        assertTrue(shownText(activity.getWindow().getDecorView()).contains("已添加，重新应用后生效"));

        File file = temp.newFile("hosts");
        Files.writeString(file.toPath(), "0.0.0.0 track.example.net\n127.0.0.1 ads.example.com\n");
        click(activity, "导入本地 hosts 文件");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        int shown = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("已合并 2 条，当前 2 条", awaitToast(shown));

        click(activity, "预览待应用的本地 hosts，查看");
        assertTrue(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("127.0.0.1 localhost\n::1 localhost\n0.0.0.0 ads.example.com\n0.0.0.0 track.example.net\n"));
        ShadowDialog.getLatestDialog().dismiss();

        click(activity, "替换系统 hosts 文件，替换");
        shown = ShadowToast.shownToastCount();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(awaitToast(shown).startsWith("已应用 2 条屏蔽域名"));
        assertTrue(Files.readString(new File(device, "system/etc/hosts").toPath()).contains("0.0.0.0 track.example.net\n"));

        String status = clickForToast(activity, "检查系统 hosts 应用状态，检查");
        assertTrue(status, status.startsWith("系统 hosts：2 条屏蔽域名"));
        assertTrue(shownText(activity.getWindow().getDecorView()).contains(status));

        click(activity, "还原系统 hosts，还原");
        shown = ShadowToast.shownToastCount();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已恢复原 hosts", awaitToast(shown));
        assertEquals(OLD_HOSTS, Files.readString(new File(device, "system/etc/hosts").toPath()));
    }

    private HomeActivity start() {
        controller = startHome(null);
        return controller.get();
    }
}
