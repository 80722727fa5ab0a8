package io.github.k7767c.adzen;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.FactoryRules;
import io.github.k7767c.adzen.engine.Hostnames;
import io.github.k7767c.adzen.engine.Rule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeActivity extends Activity {
    private static final int INK = 0xFF202421, GRAY = 0xFF686E69, GREEN = 0xFF008577;
    private static final int RULES = 4, HISTORY = 5, EXTENSIONS = 6, GENERAL = 7, LOCAL_RULES = 8, SUBSCRIPTIONS = 9,
            DOMAINS = 10, ROOT = 11, HOSTS = 12, RULAI = 13, CLOUD = 14, BACKGROUND = 15, WHITELIST = 16,
            APP_RULES = 17, GLOBAL_RULES = 18, RULAI_RULES = 19, RULAI_APP_RULES = 20;
    private static final int OPEN = 101, SAVE = 102, HOSTS_FILE = 103, VPN = 104, SAVE_LOCAL = 105;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService catalogIo = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "app-catalog");
        worker.setDaemon(true);
        return worker;
    });
    private int operationId, pendingRootGrant, appRulesReturnPage = RULES;
    private boolean pendingPixelPermission, pendingDnsOverlay, resumedOnce, refreshingCatalog;
    private JSONObject focusedSkip;
    private String focusedRuleId = "";
    private BajieAppListPage appListPage, retainedAppListPage;
    private SasengDashboard sasengPage;
    private RulaiRulesPage rulaiRulesPage;
    private final SparseIntArray scrollPositions = new SparseIntArray();
    private String recentHistory = "", recentDetail = "", pickedId, pickedText;
    private volatile NetClient activeNet;
    private volatile CloudBackup activeCloud;
    private Future<?> operation;
    private BackgroundKeepAlivePage keepAlivePage;
    private volatile Map<String, String> installedApps = Collections.emptyMap();
    private final ConcurrentHashMap<String, Label> labelCache = new ConcurrentHashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener catalogChanges = (preferences, key) -> {
        if (!"entries".equals(key)) return;
        main.post(() -> {
            if (isFinishing() || isDestroyed() || refreshingCatalog) return;
            if (appListPage != null && (this.selected == RULES || this.selected == WHITELIST))
                loadApplications(appListPage, this.selected == WHITELIST, false);
            else if (this.selected == 0 && this.applicationCountView != null)
                updateApplicationCount(this.applicationCountView);
        });
    };
    private final AppCatalogReceiver packageChanges = new AppCatalogReceiver();
    private boolean busy, foregroundUi;
    private int selected;
    private View highlightedRule;
    private LocalData data;
    private TextView status, recentClickView, back, more, heading, rootAccessState, rootReport, scopeState, applicationCountView;
    private ImageView rulaiFilter;
    private LinearLayout body, page, navigation;
    private PullRefreshScrollView scroll;
    private String appRulesPackage, rulaiRulesPackage;
    private RulaiScope rulaiScope;
    private List<CloudBackup.Entry> backups = new ArrayList<>();
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!foregroundUi) return;
            if ((selected == 0 || selected == GENERAL) && status != null)
                UiStyle.update(status, serviceState());
            if (selected == 0 && recentClickView != null) {
                String history = data.text("history", "[]");
                String detail = data.text("latest_click", "{}");
                if (!history.equals(recentHistory) || !detail.equals(recentDetail)) {
                    recentHistory = history;
                    recentDetail = detail;
                    JSONObject latest = data.recentClick();
                    UiStyle.update(recentClickView, latest == null ? "暂无点击日志" : eventText(latest));
                }
            }
            if (selected == RULAI && scopeState != null) UiStyle.update(scopeState, rulaiScope.summary());
            if (selected == BACKGROUND && keepAlivePage != null) keepAlivePage.refresh();
            if (selected == 1 && sasengPage != null) sasengPage.refresh();
            if (selected == ROOT) {
                if (rootAccessState != null) UiStyle.update(rootAccessState, AccessibilityStatus.read(HomeActivity.this).summary());
                if (rootReport != null) UiStyle.update(rootReport, data.text("root_last", "尚未检查本次进程状态"));
            }
            if (selected == 0 || selected == 1 || selected == GENERAL || selected == RULAI || selected == BACKGROUND
                    || selected == ROOT)
                main.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        ThemeController.prepare(this);
        super.onCreate(saved);
        Branding.install(this);
        data = new LocalData(this);
        LspModuleWhitelist.refresh(this);
        rulaiScope = new RulaiScope(this, ioExecutor);
        RulaiScope.connect();
        if (saved != null) {
            selected = saved.getInt("tab", 0);
            appRulesPackage = saved.getString("app_rules_package");
            appRulesReturnPage = saved.getInt("app_rules_return_page", RULES);
            rulaiRulesPackage = saved.getString("rulai_rules_package");
            pendingPixelPermission = saved.getBoolean("pending_pixel_permission", false);
            pendingRootGrant = saved.getInt("pending_root_grant", 0);
        }
        if (saved != null) try {
            focusedSkip = new JSONObject(saved.getString("focused_skip", "null"));
        } catch (JSONException ignored) {
        }
        ThemeController.backgroundColor(page = column(), 0xFFFAFAFA);
        page.setFitsSystemWindows(true);
        setContentView(page);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        back = text("‹", 32, INK);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        topBar.addView(back, new LinearLayout.LayoutParams(dp(48), -1));
        ripple(back);
        back.setOnClickListener(view -> goBack());
        heading = text("", 20, INK);
        heading.setSingleLine();
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(heading, new LinearLayout.LayoutParams(0, -1, 1));
        rulaiFilter = new ImageView(this);
        rulaiFilter.setImageDrawable(RulaiRulesPage.filterIcon());
        rulaiFilter.setPadding(dp(14), dp(16), dp(14), dp(16));
        rulaiFilter.setContentDescription("筛选屏蔽规则");
        topBar.addView(rulaiFilter, new LinearLayout.LayoutParams(dp(48), -1));
        ripple(rulaiFilter);
        rulaiFilter.setOnClickListener(view -> {
            if (rulaiRulesPage != null) rulaiRulesPage.showFilter();
        });
        more = text("⋮", 28, INK);
        more.setGravity(Gravity.CENTER);
        more.setContentDescription("更多操作");
        topBar.addView(more, new LinearLayout.LayoutParams(dp(48), -1));
        ripple(more);
        more.setOnClickListener(this::menu);
        page.addView(topBar, new LinearLayout.LayoutParams(-1, dp(56)));
        divider(page);
        scroll = new PullRefreshScrollView(this);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(20), 0, dp(20), dp(24));
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        divider(page);
        navigation = new LinearLayout(this);
        page.addView(navigation);
        String[] names = {"八戒", "沙僧", "悟空", "设置"};
        for (int index = 0; index < 4; index++) {
            LinearLayout section = column();
            section.setGravity(Gravity.CENTER);
            section.setPadding(0, dp(6), 0, dp(4));
            section.addView(new Symbols(this, index, GRAY), new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView label = text(names[index], 13, GRAY);
            label.setGravity(Gravity.CENTER);
            section.addView(label);
            section.setMinimumHeight(dp(64));
            section.setContentDescription(names[index]);
            ripple(section);
            navigation.addView(section, new LinearLayout.LayoutParams(0, -2, 1));
            final int destination = index;
            section.setOnClickListener(view -> show(destination));
        }
        AppCatalog.preferences(this).registerOnSharedPreferenceChangeListener(catalogChanges);
        registerReceiver(packageChanges, AppCatalogReceiver.filter());
        show(selected);
        handleSelection(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", selected);
        state.putString("app_rules_package", appRulesPackage);
        state.putInt("app_rules_return_page", appRulesReturnPage);
        if (focusedSkip != null) state.putString("focused_skip", focusedSkip.toString());
        state.putString("rulai_rules_package", rulaiRulesPackage);
        state.putBoolean("pending_pixel_permission", pendingPixelPermission);
        state.putInt("pending_root_grant", pendingRootGrant);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigBridge.grant(this);
        foregroundUi = true;
        boolean rootAuthorized = pendingRootGrant == 2;
        if (rootAuthorized) pendingRootGrant = 0;
        if (pendingPixelPermission) {
            pendingPixelPermission = false;
            if (!PixelKeepAlive.setEnabled(this, true))
                message("未授予悬浮窗权限，1像素view保活未开启");
        }
        PixelDefaults.resume(this);
        PixelKeepAlive.apply(this);
        KeepService.restoreIfEnabled(this, true);
        if (pendingDnsOverlay) {
            pendingDnsOverlay = false;
            data.setFlag("dns_overlay", Settings.canDrawOverlays(this));
        }
        main.removeCallbacks(poll);
        main.post(poll);
        applyRecentTasks(data.flag("hide_recents", false));
        if (resumedOnce) show(selected);
        resumedOnce = true;
        if (data.flag("root_boost", false) && !busy) ioExecutor.execute(() -> {
            try {
                data.setText("root_last", new RootActions(this).refreshEnabledGuard());
            } catch (IOException error) {
                data.setText("root_last", error.getMessage());
            }
        });
        if (rootAuthorized) main.post(() -> {
            if (!isFinishing() && !isDestroyed()) enableGuardNow();
        });
    }

    @Override
    protected void onPause() {
        if (pendingRootGrant == 1) pendingRootGrant = 2;
        foregroundUi = false;
        main.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        operationId++;
        AppCatalog.preferences(this).unregisterOnSharedPreferenceChangeListener(catalogChanges);
        unregisterReceiver(packageChanges);
        main.removeCallbacksAndMessages(null);
        if (activeNet != null) activeNet.close();
        if (activeCloud != null) activeCloud.close();
        ioExecutor.shutdownNow();
        catalogIo.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSelection(intent);
    }

    private void show(int destination) {
        int section = destination == RULAI_RULES ? RULAI : destination;
        scrollPositions.put(selected, scroll.getScrollY());
        if (selected == RULES && section == APP_RULES) retainedAppListPage = appListPage;
        else if (section != APP_RULES && section != RULES) retainedAppListPage = null;
        scroll.refreshAction(null, null);
        selected = section;
        if (section != APP_RULES) {
            focusedSkip = null;
            focusedRuleId = "";
        }
        highlightedRule = null;
        body.removeAllViews();
        status = null;
        rootAccessState = null;
        rootReport = null;
        keepAlivePage = null;
        appListPage = null;
        sasengPage = null;
        scopeState = null;
        recentClickView = null;
        applicationCountView = null;
        rulaiRulesPage = null;
        rulaiFilter.setVisibility(section == RULAI_APP_RULES ? View.VISIBLE : View.GONE);
        int page = section <= 3 ? section
                : section == GENERAL || section == CLOUD || section == BACKGROUND ? 3
                : section == DOMAINS ? 1 : section == ROOT || section == HOSTS || section == RULAI
                || section == RULAI_RULES || section == RULAI_APP_RULES ? 2 : 0;
        String title = switch (section) {
            case 0 -> "Adzen";
            case 1 -> "沙僧";
            case 2 -> "悟空";
            case 3 -> "设置";
            case RULES -> "自动跳过";
            case APP_RULES -> appRulesPackage == null ? "应用规则" : appName(appRulesPackage);
            case GLOBAL_RULES -> "全局规则";
            case RULAI_RULES -> "应用规则";
            case RULAI_APP_RULES -> rulaiRulesPackage == null ? "应用规则" : appName(rulaiRulesPackage);
            case HISTORY -> "统计与日志";
            case GENERAL -> "通用设置";
            case LOCAL_RULES -> "本地规则";
            case EXTENSIONS -> "八戒扩展功能";
            case WHITELIST -> "应用白名单";
            case SUBSCRIPTIONS -> "规则订阅";
            case ROOT -> "守护模块";
            case HOSTS -> "系统 hosts 替换";
            case DOMAINS -> "过滤规则";
            case RULAI -> "屏蔽";
            case BACKGROUND -> "后台保活";
            case CLOUD -> "WebDAV云备份";
            default -> "Adzen";
        };
        heading.setText(title);
        heading.setPadding(section <= 3 ? dp(16) : 0, 0, 0, 0);
        back.setVisibility(section <= 3 ? View.GONE : View.VISIBLE);
        more.setVisibility(section == 2 || section == DOMAINS || section == HOSTS || section == 3
                || section == GENERAL || section == CLOUD || section == BACKGROUND || section == SUBSCRIPTIONS
                || section == RULAI || section == RULAI_RULES ? View.GONE : View.VISIBLE);
        body.setPadding(selected == 0 || selected == 1 ? 0 : dp(20), 0, selected == 0 || selected == 1 ? 0 : dp(20), dp(16));
        for (int index = 0; index < navigation.getChildCount(); index++) {
            LinearLayout item = (LinearLayout) navigation.getChildAt(index);
            int color = index == page ? GREEN : GRAY;
            ((Symbols) item.getChildAt(0)).color(color);
            ThemeController.textColor((TextView) item.getChildAt(1), color);
            item.setSelected(index == page);
        }
        switch (section) {
            case 0 -> home();
            case 1 -> saseng();
            case 2 -> wukong();
            case 3 -> settingsHome();
            case RULES -> applications(false);
            case APP_RULES -> applicationRules();
            case GLOBAL_RULES -> globalRulesPage();
            case RULAI_RULES -> rulaiRules();
            case RULAI_APP_RULES -> rulaiApplicationRules();
            case HISTORY -> history();
            case GENERAL -> settings();
            case LOCAL_RULES -> localRulesPage();
            case EXTENSIONS -> extensions();
            case WHITELIST -> applications(true);
            case SUBSCRIPTIONS -> subscriptions();
            case ROOT -> rootSettings();
            case HOSTS -> hosts();
            case DOMAINS -> domains();
            case RULAI -> rulai();
            case BACKGROUND -> backgroundSettings();
            case CLOUD -> cloud();
            default -> home();
        }
        UiStyle.polish(body);
        if (foregroundUi) {
            main.removeCallbacks(poll);
            main.post(poll);
        }
        int restore = scrollPositions.get(section, 0);
        View target = highlightedRule;
        if (target != null)
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (scroll.getViewTreeObserver().isAlive())
                        scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (selected == section && highlightedRule == target && target.isShown()) {
                        Rect bounds = new Rect();
                        target.getDrawingRect(bounds);
                        body.offsetDescendantRectToMyCoords(target, bounds);
                        scroll.scrollTo(0, Math.max(0, bounds.top - dp(12)));
                    }
                }
            });
        else scroll.post(() -> {
            if (selected == section && highlightedRule == null) scroll.scrollTo(0, restore);
        });
        PageExtras.shown(this);
        CompactPages.apply(this);
    }

    private void home() {
        FrameLayout master = new FrameLayout(this);
        Switch running = new Switch(this);
        running.setContentDescription("启用自动跳过");
        running.setChecked(data.flag("running", true));
        running.setScaleX(1.9f);
        running.setScaleY(1.9f);
        master.addView(running, new FrameLayout.LayoutParams(-2, dp(48), Gravity.CENTER));
        body.addView(master, new LinearLayout.LayoutParams(-1, dp(64)));
        status = text(serviceState(), 13, GRAY);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(16), 0, dp(16), dp(8));
        body.addView(status);
        running.setOnCheckedChangeListener((button, enabled) -> {
            data.setFlag("running", enabled);
            UiStyle.update(status, serviceState());
        });
        status.setOnClickListener(view -> accessibility());
        ripple(status);
        LinearLayout backgroundOptions = column();
        backgroundOptions.setPadding(dp(20), 0, dp(20), dp(8));
        body.addView(backgroundOptions);
        LinearLayout toggleGroupOne = new LinearLayout(this);
        LinearLayout toggleGroupTwo = new LinearLayout(this);
        backgroundOptions.addView(toggleGroupOne);
        backgroundOptions.addView(toggleGroupTwo);
        dashboardSwitch(toggleGroupOne, "打开悬浮窗", data.flag("overlay", false), true, enabled -> {
            data.setFlag("overlay", enabled);
            if (enabled && !BajieService.connected()) message("请先开启无障碍服务");
        });
        dashboardSwitch(toggleGroupOne, "隐藏应用后台", data.flag("hide_recents", false), true, enabled -> {
            data.setFlag("hide_recents", enabled);
            applyRecentTasks(enabled);
        });
        dashboardSwitch(toggleGroupTwo, "保持前台运行", data.flag("foreground", false), true, this::foreground);
        dashboardSwitch(toggleGroupTwo, "记录点击日志", data.flag("details", false), true, enabled -> {
            data.setFlag("details", enabled);
            show(0);
        });
        if (data.flag("details", false)) {
            LinearLayout detailPanel = column();
            detailPanel.setPadding(dp(16), dp(6), dp(16), dp(8));
            body.addView(detailPanel);
            detailPanel.addView(text("最近一次点击", 13, GRAY));
            JSONObject latest = data.recentClick();
            recentClickView = text(latest == null ? "暂无点击日志" : eventText(latest), 13, GRAY);
            recentClickView.setPadding(0, dp(4), 0, dp(4));
            detailPanel.addView(recentClickView);
            if (latest != null) {
                TextView falseClick = text("↳ 此为误点击", 18, GRAY);
                falseClick.setContentDescription("此为误点击");
                falseClick.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                falseClick.setMinHeight(dp(44));
                ripple(falseClick);
                detailPanel.addView(falseClick, new LinearLayout.LayoutParams(-1, -2));
                falseClick.setOnClickListener(view -> {
                    JSONObject currentClick = data.recentClick();
                    if (currentClick != null) openSkipRules(currentClick, 0);
                });
            }
        }
        View separator = new View(this);
        ThemeController.backgroundColor(separator, 0xFFFFFFFF);
        body.addView(separator, new LinearLayout.LayoutParams(-1, dp(6)));
        TextView sectionHeading = text("辅助服务", 16, GREEN);
        sectionHeading.setPadding(dp(16), dp(10), dp(16), dp(6));
        body.addView(sectionHeading);
        applicationCountView = featureRow(
                4, "自动跳过", "管理应用的跳过规则与启停", "…", true, () -> show(RULES));
        updateApplicationCount(applicationCountView);
        featureRow(5, "应用白名单", "选择应用，名单内不执行跳过",
                String.valueOf(data.packages("whitelist").size()), true, () -> show(WHITELIST));
        featureRow(6, "规则订阅", "添加订阅，更新自动跳过规则",
                String.valueOf(data.subscriptions().length()), true, () -> show(SUBSCRIPTIONS));
        TextView localCount = featureRow(
                7, "本地规则", "导入、编辑与导出自己的规则", "…", true, () -> show(LOCAL_RULES));
        catalogIo.execute(() -> {
            int local = data.localRules().size();
            main.post(() -> {
                if (!isDestroyed() && localCount.isAttachedToWindow())
                    UiStyle.update(localCount, local + " 条");
            });
        });
        featureRow(8, "扩展功能", "基于无障碍服务的便捷功能", "", true, () -> show(EXTENSIONS));
        featureRow(9, "跳过统计", "查看跳过次数和最近点击记录", String.valueOf(data.total()), true, () -> show(HISTORY));
    }

    private void accessibility() {
        try {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (RuntimeException ignored) {
            message("请从系统设置手动开启无障碍服务");
        }
    }

    private void dashboardSwitch(LinearLayout parent, String label, boolean checked, boolean enabled, Consumer<Boolean> onChange) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextSize(18);
        toggle.setChecked(checked);
        toggle.setEnabled(enabled);
        toggle.setMinHeight(dp(44));
        toggle.setPadding(dp(4), 0, dp(10), 0);
        parent.addView(toggle, new LinearLayout.LayoutParams(0, -2, 1));
        if (onChange != null) toggle.setOnCheckedChangeListener((button, isChecked) -> onChange.accept(isChecked));
    }

    private void applyRecentTasks(boolean hidden) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks())
            task.setExcludeFromRecents(hidden);
    }

    private TextView featureRow(int icon, String title, String subtitle, String value,
                                boolean enabled, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setContentDescription(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(selected == 0 ? dp(18) : 0, dp(6), selected == 0 ? dp(16) : 0, dp(6));
        row.setMinimumHeight(dp(56));
        LinearLayout labels = column();
        labels.setPadding(0, 0, dp(8), 0);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        labels.addView(text(title, 18, INK));
        TextView detail = text(subtitle, 13, GRAY);
        detail.setPadding(0, dp(4), 0, 0);
        labels.addView(detail);
        TextView count = text(value, enabled ? 18 : 13, GRAY);
        row.addView(count);
        row.addView(text(" ›", 26, INK));
        body.addView(row);
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1 : 0.45f);
        if (action != null) {
            ripple(row);
            row.setOnClickListener(view -> action.run());
        }
        View line = new View(this);
        ThemeController.backgroundColor(line, 0xFFE5E7E9);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
        params.leftMargin = dp(selected == 0 ? 18 : 0);
        body.addView(line, params);
        RowAlignment.apply(row);
        return count;
    }

    private void settingsHome() {
        section("设置");
        navigationAction("WebDAV云备份", "", () -> show(CLOUD));
        navigationAction("后台保活", "", () -> show(BACKGROUND));
        navigationAction("通用设置", "", () -> show(GENERAL));
    }

    private void backgroundSettings() {
        keepAlivePage = new BackgroundKeepAlivePage(this, data, enabled -> {
            try {
                applyRecentTasks(enabled);
                data.setFlag("hide_recents", enabled);
            } catch (RuntimeException error) {
                message("无法更改最近任务卡片：" + error.getMessage());
            }
        }, this::foreground);
        body.addView(keepAlivePage, new LinearLayout.LayoutParams(-1, -2));
    }

    private void saseng() {
        sasengPage = new SasengDashboard(
                this, data, enabled -> {
                    if (enabled) requestVpn();
                    else {
                        data.setFlag("dns_enabled", false);
                        stopService(new Intent(this, DnsFilterService.class));
                    }
                },
                enabled -> {
                    boolean needsPermission = enabled && !Settings.canDrawOverlays(this);
                    if (needsPermission) {
                        pendingDnsOverlay = true;
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (RuntimeException error) {
                            pendingDnsOverlay = false;
                            message("请从系统设置允许本应用显示悬浮窗");
                        }
                    } else {
                        data.setFlag("dns_overlay", enabled);
                        if (enabled && !DnsFilterService.active)
                            message("代理运行后显示 DNS 域名悬浮窗");
                    }
                    if (sasengPage != null) sasengPage.refresh();
                },
                enabled -> data.setFlag("dns_auto_start", enabled),
                enabled -> {
                    if (DnsFilterService.active) {
                        message("请先关闭代理，再修改应用范围");
                        show(1);
                    } else data.setFlag("dns_global", enabled);
                },
                () -> {
                    if (DnsFilterService.active) {
                        message("请先关闭代理，再修改拦截应用");
                        return;
                    }
                    picker(false, null, "dns_apps");
                },
                () -> show(DOMAINS),
                this::dnsStatistics);
        body.addView(sasengPage, new LinearLayout.LayoutParams(-1, -2));
    }

    private void dnsStatistics() {
        TextView view = text(DnsTraffic.summary(this), 14, INK);
        view.setPadding(dp(20), dp(12), dp(20), dp(12));
        view.setTextIsSelectable(true);
        ScrollView content = new ScrollView(this);
        content.addView(view);
        ThemeController.show(new AlertDialog.Builder(this).setTitle("拦截统计").setView(content)
                .setPositiveButton("关闭", null)
                .setNeutralButton("清空统计", (ignored, option) -> {
                    DnsTraffic.clear(this);
                    if (sasengPage != null) sasengPage.refresh();
                }));
    }

    private void wukong() {
        ActivationStatus.add(this);
        section("Xposed框架");
        featureRow(2, "屏蔽 View", "基于 Xposed，隐藏不想要的 View",
                data.hideRules().length() + " 条", true, () -> show(RULAI));
        section("ROOT 权限");
        featureRow(7, "守护模块", "开启后自动安装并立即启动，无需重启手机",
                data.flag("root_boost", false) ? "已开启" : "未开启", true,
                () -> show(ROOT));
        featureRow(6, "系统 hosts 替换", "仅需 ROOT，独立替换系统 hosts，不安装模块",
                "", true, () -> show(HOSTS));
    }

    private void extensions() {
        section("系统");
        switchRow("自动复制验证码", data.flag("code", false),
                "从通知识别验证码，由系统进程自动复制。请在 LSPosed 勾选系统框架（android）并重启；开启通知使用权可增加通知监听通道。", enabled -> {
            data.setFlag("code", enabled);
            if (enabled) try {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } catch (RuntimeException error) {
                message("请从系统设置开启通知使用权");
            }
        });
        section("短视频");
        toggle("抖音 / 快手视频自动划过", "video", false,
                "识别推荐流可见的广告、商品或直播入口后上划。遵守总开关、白名单与应用暂停；不同版本可能漏识别。");
        LinearLayout videoRow = new LinearLayout(this);
        String[][] videoOptions = {{"video_ad", "广告视频"}, {"video_goods", "购物视频"}, {"video_live", "直播视频"}};
        for (String[] option : videoOptions) {
            CheckBox type = new CheckBox(this);
            type.setText(option[1]);
            type.setTextSize(18);
            type.setMinHeight(dp(48));
            type.setChecked(data.flag(option[0], false));
            videoRow.addView(type, new LinearLayout.LayoutParams(0, -2, 1));
            type.setOnCheckedChangeListener((button, enabled) -> data.setFlag(option[0], enabled));
        }
        body.addView(videoRow);
        section("自动安装");
        toggle("启用应用自动安装", "install", false,
                "仅在支持的系统安装器明确确认页点击安装；不下载 APK，不代点未知来源或风险授权。");
        section("提示弹窗");
        toggle("关闭青少年模式提示", "teen", false,
                "只处理提示中的‘我知道了’，不关闭已启用的青少年模式。");
        toggle("关闭应用升级提示", "update", false,
                "识别升级提示后点击‘暂不更新’等明确选项。");
        section("跳过速度");
        toggle("启用极速跳过模式", "fast", false,
                "缩短无障碍事件合并等待，仍遵守冷却与次数限制。");
    }

    private void task(String title, Job job) {
        int expected = selected;
        if (busy) {
            message("正在处理其他操作");
            return;
        }
        busy = true;
        int id = ++operationId;
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(title + "…");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialog, which) -> {
            operationId++;
            if (activeNet != null) activeNet.cancel();
            if (activeCloud != null) activeCloud.cancel();
            if (operation != null) operation.cancel(true);
            busy = false;
        });
        ThemeController.show(progress);
        operation = ioExecutor.submit(() -> {
            String result;
            try {
                result = job.run();
            } catch (Exception error) {
                result = "操作失败：" + (error.getMessage() == null ? error.getClass().getSimpleName()
                        : error.getMessage());
            } finally {
                if (activeNet != null) {
                    activeNet.close();
                    activeNet = null;
                }
                if (activeCloud != null) {
                    activeCloud.close();
                    activeCloud = null;
                }
            }
            String finalResult = result;
            main.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                progress.dismiss();
                if (id != operationId) return;
                busy = false;
                if (expected == HOSTS) data.setText("hosts_last", finalResult);
                message(finalResult);
                show(selected);
            });
        });
    }

    private void confirm(String question, Runnable action) {
        ThemeController.show(new AlertDialog.Builder(this)
                .setMessage(question).setNegativeButton("取消", (dialog, which) -> show(selected))
                .setPositiveButton("继续", (dialog, which) -> action.run()));
    }

    private void singleInput(String title, String initialValue, Consumer<String> save) {
        EditText field = new EditText(this);
        field.setTextSize(18);
        field.setText(initialValue);
        field.setPadding(dp(20), dp(8), dp(20), dp(8));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title).setView(UiStyle.form(field)).setNegativeButton("取消", null)
                .setPositiveButton("保存", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        save.accept(field.getText().toString().trim());
                        dialog.dismiss();
                        show(selected);
                    } catch (RuntimeException error) {
                        message(error.getMessage());
                    }
                }));
        ThemeController.show(dialog);
    }

    private Switch switchRow(String label, boolean checked, String hint, Consumer<Boolean> changed) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextSize(18);
        toggle.setMinHeight(dp(48));
        toggle.setChecked(checked);
        body.addView(toggle);
        label(hint, 13, GRAY);
        toggle.setOnCheckedChangeListener((button, isChecked) -> changed.accept(isChecked));
        divider(body);
        return toggle;
    }

    private void foreground(boolean enabled) {
        data.setFlag("foreground", enabled);
        data.setText("keep_last_error", "");
        try {
            if (enabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 201);
                if (!KeepService.restoreIfEnabled(this, true))
                    message(data.text("keep_last_error", "前台服务启动失败"));
            } else {
                KeepService.starting = false;
                stopService(new Intent(this, KeepService.class));
            }
        } catch (RuntimeException error) {
            data.setFlag("foreground", false);
            message("前台服务启动失败：" + error.getMessage());
            show(selected);
        }
        if (data.flag("root_boost", false)) {
            boolean guard = data.flag("foreground", false);
            ioExecutor.execute(() -> {
                try {
                    new RootActions(this).keep(guard);
                } catch (IOException error) {
                    data.setText("root_last", error.getMessage());
                }
            });
        }
    }

    private void requestVpn() {
        if (!data.flag("dns_global", true) && data.packages("dns_apps").isEmpty()) {
            message("请先选择拦截应用，或开启全局模式");
            show(1);
            return;
        }
        confirm("开启 DNS 过滤会使用系统 VPN 通道，现有 VPN 会断开。只过滤系统 UDP DNS，不代理全部网络流量。", () -> {
            try {
                Intent intent = VpnService.prepare(this);
                if (intent != null) startActivityForResult(intent, VPN);
                else startDns();
            } catch (RuntimeException error) {
                data.setFlag("dns_enabled", false);
                message("无法申请 VPN 权限：" + error.getMessage());
                show(1);
            }
        });
    }

    private void startDns() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 202);
            data.setFlag("dns_enabled", true);
            startForegroundService(new Intent(this, DnsFilterService.class));
            main.postDelayed(() -> {
                if (selected == 1 && sasengPage != null) sasengPage.refresh();
            }, 600);
        } catch (RuntimeException error) {
            data.setFlag("dns_enabled", false);
            message(error.getMessage());
            show(1);
        }
    }

    private void subscriptions() {
        body.addView(new RuleSubscriptionsPage(this, data, address -> {
            try {
                data.addSubscription(address);
                data.setText("subscription_draft", "");
                show(SUBSCRIPTIONS);
                message("已添加 GKD 订阅，点‘更新 GKD 订阅’开始拉取");
            } catch (JSONException | IllegalArgumentException error) {
                message(error.getMessage());
            }
        }, () -> {
            JSONArray entries = data.subscriptions();
            if (entries.length() == 0) {
                message("请先添加订阅地址");
                return;
            }
            task("更新规则订阅", () -> {
                List<String> failures = new ArrayList<>();
                int updated = 0, loaded = 0, skipped = 0;
                for (int index = 0; index < entries.length(); index++) {
                    String address = entries.getJSONObject(index).getString("url");
                    try (NetClient client = new NetClient()) {
                        activeNet = client;
                        loaded += data.subscription(address,
                                client.fetchSubscription(address, 8 * 1024 * 1024));
                        updated++;
                        JSONArray current = data.subscriptions();
                        for (int item = 0; item < current.length(); item++)
                            if (address.equals(current.getJSONObject(item).getString("url")))
                                skipped += current.getJSONObject(item).optInt("skipped");
                    } catch (Exception error) {
                        if (Thread.currentThread().isInterrupted()) throw error;
                        String reason = error.getMessage() == null ? "订阅更新失败" : error.getMessage();
                        data.subscriptionFailure(address, reason);
                        failures.add(address + "：" + reason);
                    }
                }
                if (updated == 0 && !failures.isEmpty())
                    return "订阅更新失败：\n" + String.join("\n", failures);
                return "已更新 " + updated + " 个来源，载入/转换 " + loaded + " 条，跳过 "
                        + skipped + " 条；新增 GKD 规则按订阅默认状态启用"
                        + (failures.isEmpty() ? "" : "\n失败来源 " + failures.size() + " 个，详情见订阅列表");
            });
        }, address -> confirm("删除此订阅地址及其规则？手动规则保留。",
                () -> task("删除订阅", () -> {
                    data.deleteSubscription(address);
                    return "已删除";
                })), () -> confirm("恢复原Adzen的 3 条通用出厂规则并启用其规则开关？手动规则、订阅来源、白名单、暂停应用及服务开关保持不变。",
                () -> {
                    data.resetFactoryRules();
                    show(SUBSCRIPTIONS);
                    message("已恢复 3 条通用出厂规则");
                })),
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void fold(String name, String title, String count, boolean initial, Runnable content) {
        LinearLayout parent = body;
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setMinimumHeight(dp(56));
        headerRow.addView(text(title, 18, INK), new LinearLayout.LayoutParams(0, -2, 1));
        headerRow.addView(text(count, 13, GRAY));
        TextView arrow = text("", 18, GRAY);
        arrow.setPadding(dp(12), 0, 0, 0);
        headerRow.addView(arrow);
        parent.addView(headerRow);
        ripple(headerRow);
        LinearLayout folded = column();
        parent.addView(folded, new LinearLayout.LayoutParams(-1, -2));
        boolean expanded = data.flag("fold_" + name, initial);
        folded.setVisibility(expanded ? View.VISIBLE : View.GONE);
        arrow.setText(expanded ? "▾" : "▸");
        headerRow.setContentDescription(title + "展开或收起");
        headerRow.setOnClickListener(view -> {
            boolean visible = folded.getVisibility() != View.VISIBLE;
            folded.setVisibility(visible ? View.VISIBLE : View.GONE);
            arrow.setText(visible ? "▾" : "▸");
            data.setFlag("fold_" + name, visible);
        });
        LinearLayout previous = body;
        body = folded;
        try {
            content.run();
        } finally {
            body = previous;
        }
    }

    private void localRulesPage() {
        body.addView(new LocalRulesPage(
                this, data,
                () -> document(true),
                this::pasteLocalRules,
                () -> picker(false, packageName -> editRule(packageName, null)),
                () -> document(false),
                () -> confirm("清空手动和导入规则？订阅来源及其规则保留。", () -> {
                    try {
                        data.clearLocalRules();
                        show(LOCAL_RULES);
                    } catch (JSONException error) {
                        message(error.getMessage());
                    }
                }),
                page -> {
                    LinearLayout previous = body;
                    body = page;
                    try {
                        ruleRows(data.localRules());
                    } finally {
                        body = previous;
                    }
                }), new LinearLayout.LayoutParams(-1, -2));
    }

    private void pasteLocalRules() {
        EditText schema = new EditText(this);
        schema.setMinLines(6);
        schema.setGravity(Gravity.TOP);
        schema.setHint("粘贴Adzen schema=1 JSON");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("导入本地规则").setView(UiStyle.form(schema)).setNegativeButton("取消", null)
                .setPositiveButton("导入", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        int imported = data.importRules(schema.getText().toString());
                        dialog.dismiss();
                        message("已导入 " + imported + " 条规则，默认停用");
                        show(LOCAL_RULES);
                    } catch (JSONException | IllegalArgumentException error) {
                        message(error.getMessage());
                    }
                }));
        ThemeController.show(dialog);
    }

    private void globalRulesPage() {
        fold("factory_global", "默认规则", "3 条", true,
                () -> ruleRows(data.factoryRules().stream()
                        .filter(rule -> rule.packageName().equals("*")).collect(Collectors.toList())));
        fold("global", "全局规则", "开屏自动识别", true, () -> {
            toggle("开屏自动识别（实验）", "detect", false,
                    "对没有自建规则的应用识别明确的开屏‘跳过’按钮，遵守白名单和暂停设置。");
            label("出厂层提供 3 条通用规则，自定义规则按应用匹配。GKD JSON5 可从规则订阅页转换；GKD 跨应用全局组和多节点结构条件暂不支持。",
                    13, GRAY);
        });
    }

    private void domains() {
        body.addView(new DnsRulesPage(this, data, address -> task("导入域名", () -> {
            activeNet = new NetClient();
            return mergeDomains(activeNet.fetch(address, 8 * 1024 * 1024));
        }), this::importHostsFile, text -> {
            var set = new TreeSet<>(data.domains());
            set.add(text);
            if (set.size() > 100000) throw new IllegalArgumentException("域名过多");
            data.domains(set);
            show(DOMAINS);
        }, this::previewDomains, () -> confirm("清空本地域名？已应用的系统 HOSTS 不会自动解除，需要禁用或重新应用。",
                () -> {
                    data.domains(Collections.emptySet());
                    show(DOMAINS);
                })), new LinearLayout.LayoutParams(-1, -2));
    }

    private String mergeDomains(String content) {
        var imported = Hostnames.parse(content);
        if (imported.isEmpty()) throw new IllegalArgumentException("没有可导入的屏蔽域名");
        var merged = new TreeSet<>(data.domains());
        merged.addAll(imported);
        if (merged.size() > 100000) throw new IllegalArgumentException("合并后域名过多");
        data.domains(merged);
        return "已合并 " + imported.size() + " 条，当前 " + merged.size() + " 条";
    }

    private void previewDomains() {
        LinearLayout searchLayout = column();
        searchLayout.setPadding(dp(16), 0, dp(16), 0);
        EditText search = input(searchLayout, "搜索域名", "");
        ListView list = new ListView(this);
        searchLayout.addView(list, new LinearLayout.LayoutParams(-1, dp(360)));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, new ArrayList<>(new TreeSet<>(data.domains())));
        list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                adapter.getFilter().filter(sequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ThemeController.show(new AlertDialog.Builder(this)
                .setTitle("全部 " + data.domains().size() + " 条域名")
                .setView(UiStyle.form(searchLayout)).setPositiveButton("关闭", null));
    }

    private void rootSettings() {
        rootAccessState = text(AccessibilityStatus.read(this).summary(), 14, GREEN);
        rootAccessState.setPadding(0, dp(12), 0, dp(12));
        rootAccessState.setMinHeight(dp(48));
        rootAccessState.setContentDescription("无障碍授权状态");
        rootAccessState.setOnClickListener(view -> accessibility());
        ripple(rootAccessState);
        body.addView(rootAccessState);
        rootReport = text(data.text("root_last", "尚未检查本次进程状态"), 13, GRAY);
        rootReport.setPadding(0, dp(4), 0, dp(12));
        rootReport.setTextIsSelectable(true);
        body.addView(rootReport);
        switchRow("启用ROOT增强", data.flag("root_boost", false),
                "开启后自动写入守护模块并立即启动，巡检进程和已授权的无障碍，重启解锁后自动尝试恢复；首次请手动开启无障碍。与 hosts 功能独立。", enabled -> {
                    if (enabled) confirm("将自动识别并打开 ROOT 管理器。请在超级用户中为Adzen授权，返回后自动安装并立即启动守护模块，无需重启手机。未识别到管理器时直接申请 ROOT。", this::requestGuardAuthorization);
                    else task("关闭守护", () -> {
                        String result = new RootActions(this).guard(false);
                        data.setFlag("root_boost", false);
                        return result;
                    });
                });
        action("立即加固一次", () -> confirm("请求 ROOT 并调整本应用的进程优先级？", () -> task("立即加固", () ->
                new RootActions(this).harden())));
        action("关闭开机守护", () -> task("关闭开机守护", () -> {
            String result = new RootActions(this).guard(false);
            data.setFlag("root_boost", false);
            return result;
        }));
        action("打开 ROOT 管理器", () -> chooseRootManager(false));
        action("检查独立模块状态", () -> task("检查状态", () -> new RootActions(this).status()));
        label("前台常驻仍需在八戒单独开启。系统可能清理服务；守护不能保证永不退出。", 13, GRAY);
    }

    private void enableGuardNow() {
        if (busy) {
            message("正在执行其他操作，请稍后重新开启守护");
            show(ROOT);
            return;
        }
        task("启用守护", () -> {
            RootActions actions = new RootActions(this);
            String result = actions.guard(true);
            data.setFlag("root_boost", true);
            return result + "\n" + actions.status();
        });
    }

    private void requestGuardAuthorization() {
        if (busy) {
            message("正在执行其他操作");
            show(ROOT);
            return;
        }
        chooseRootManager(true);
    }

    private void chooseRootManager(boolean afterRootGrant) {
        List<RootManagers.Manager> managers = RootManagers.installed(this);
        if (managers.isEmpty()) {
            if (afterRootGrant) enableGuardNow();
            else message("未识别到可打开的 ROOT 管理器；隐藏或改包名版本请手动打开。");
            return;
        }
        if (managers.size() == 1) {
            openRootManager(managers.get(0), afterRootGrant);
            return;
        }
        String[] names = managers.stream().map(RootManagers.Manager::name).toArray(String[]::new);
        ThemeController.show(new AlertDialog.Builder(this)
                .setTitle("选择 ROOT 管理器")
                .setItems(names, (dialog, choice) -> openRootManager(managers.get(choice), afterRootGrant))
                .setNegativeButton("取消", (dialog, choice) -> show(ROOT))
                .setOnCancelListener(dialog -> show(ROOT)));
    }

    private void openRootManager(RootManagers.Manager manager, boolean afterRootGrant) {
        pendingRootGrant = afterRootGrant ? 1 : 0;
        if (RootManagers.open(this, manager)) {
            message("已打开 " + manager.name() + "，请在「超级用户」为Adzen授权"
                    + (manager.direct() ? "" : "；若显示首页，请手动切换到超级用户")
                    + (afterRootGrant ? "，返回后继续安装守护。" : "。"));
        } else {
            pendingRootGrant = 0;
            if (afterRootGrant) enableGuardNow();
            else message("管理器无法打开，请手动进入。");
        }
    }

    private void hosts() {
        body.addView(new SystemHostsPage(this, data,
                address -> task("导入域名", () -> {
                    activeNet = new NetClient();
                    return mergeDomains(activeNet.fetch(address, 8 * 1024 * 1024)) + "，尚未应用到系统";
                }),
                this::importHostsFile,
                this::previewHosts,
                domain -> {
                    addHostDomain(domain);
                    show(HOSTS);
                },
                this::previewDomains,
                () -> task("检查 HOSTS", () -> new RootActions(this).hostsStatus()),
                this::enableHosts,
                () -> confirm("禁用系统 HOSTS 替换？将恢复此前文件或解除自身覆盖，ROOT 守护状态保持不变。", () -> task("禁用 HOSTS", () ->
                        new RootActions(this).disableHosts()))),
                new LinearLayout.LayoutParams(-1, -2));
    }

    private void importHostsFile() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), HOSTS_FILE);
        } catch (RuntimeException error) {
            message("无法打开文件选择器");
        }
    }

    private void addHostDomain(String text) {
        String domain = Hostnames.normalize(text);
        if (domain.isEmpty())
            throw new IllegalArgumentException("请输入明确域名，不包含网址路径或通配符");
        var merged = new TreeSet<>(data.domains());
        merged.add(domain);
        if (merged.size() > 100000) throw new IllegalArgumentException("域名过多");
        data.domains(merged);
        data.setText("hosts_last", "已添加，重新应用后生效");
    }

    private void enableHosts() {
        if (data.domains().isEmpty()) {
            message("请先导入或添加屏蔽域名");
            return;
        }
        confirm("授权 ROOT 后立即替换系统 HOSTS，无需文件夹授权。当前文件会备份；系统只读时使用覆盖挂载。检测到其他 HOSTS 模块时停止操作。", () -> task("应用 HOSTS", () ->
                new RootActions(this).hosts(data.domains())));
    }

    private void previewHosts() {
        String content = Hostnames.hostsFile(data.domains());
        TextView view = text(content.substring(0, Math.min(8000, content.length()))
                + (content.length() > 8000 ? "\n… 仅预览前 8000 字符" : ""), 12, INK);
        view.setTextIsSelectable(true);
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(view);
        ThemeController.show(new AlertDialog.Builder(this).setTitle("本地 hosts")
                .setView(scrollView)
                .setPositiveButton("关闭", null));
    }

    private void rulaiToggled(Boolean enabled) {
        data.setFlag("rulai", enabled);
        data.setFlag("rulai_editor", enabled);
    }

    private void pickRulaiScope() {
        multiPicker("添加应用", "rulai_scope", true, packages -> rulaiScope.addAll(packages,
                summary -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (scopeState != null) scopeState.setText(summary);
                    message(summary);
                }));
    }

    private void showRulaiRules() {
        show(RULAI_RULES);
    }

    private void rulaiRules() {
        body.addView(new RulaiRulesPage(this, data, null, packageName -> {
            rulaiRulesPackage = packageName;
            show(RULAI_APP_RULES);
        }, () -> picker(false, packageName -> hideEditor(packageName, "", "")),
                () -> confirm("清空全部屏蔽规则？不影响八戒和沙僧。", () -> {
                    data.setText("hide_rules", "[]");
                    show(RULAI_RULES);
                })), new LinearLayout.LayoutParams(-1, -2));
    }

    private void rulaiApplicationRules() {
        if (rulaiRulesPackage == null) {
            rulaiRules();
            return;
        }
        rulaiRulesPage = new RulaiRulesPage(this, data, rulaiRulesPackage, ignored -> {
        }, () -> hideEditor(rulaiRulesPackage, "", ""), () -> {
        });
        rulaiRulesPage.setOnTitleChanged(heading::setText);
        body.addView(rulaiRulesPage, new LinearLayout.LayoutParams(-1, -2));
    }

    private void hideEditor(String packageName, String preset, String presetId) {
        LinearLayout form = column();
        form.setPadding(dp(20), 0, dp(20), 0);
        form.addView(text(appName(packageName) + "\n" + packageName, 13, GRAY));
        EditText matchText = input(form, "控件准确文字（可选）", preset);
        EditText matchId = input(form, "资源 ID（可选）", presetId);
        CheckBox modify = new CheckBox(this);
        modify.setText("修改文字（未勾选则隐藏控件）");
        modify.setTextSize(18);
        form.addView(modify);
        EditText replacement = input(form, "替换后的文字", "");
        replacement.setVisibility(View.GONE);
        modify.setOnCheckedChangeListener((button, checked) -> replacement.setVisibility(checked ? View.VISIBLE : View.GONE));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("新增屏蔽原生规则").setView(UiStyle.form(form)).setNegativeButton("取消", null)
                .setPositiveButton("保存", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        data.nativeRule(packageName, matchText.getText().toString(), matchId.getText().toString(),
                                modify.isChecked() ? "text" : "hide", replacement.getText().toString());
                        dialog.dismiss();
                        rulaiRulesPackage = packageName;
                        show(RULAI_APP_RULES);
                    } catch (Exception error) {
                        message(error.getMessage());
                    }
                }));
        ThemeController.show(dialog);
    }

    private void handleSelection(Intent intent) {
        if (intent == null) return;
        String nativePackage = intent.getStringExtra("hide_package");
        if (nativePackage != null) {
            String textValue = intent.getStringExtra("hide_text");
            String idValue = intent.getStringExtra("hide_id");
            intent.removeExtra("hide_package");
            show(RULAI);
            hideEditor(nativePackage, textValue == null ? "" : textValue, idValue == null ? "" : idValue);
            return;
        }
        String rulePackage = intent.getStringExtra("pick_package");
        if (rulePackage != null) {
            String textValue = intent.getStringExtra("pick_text");
            String idValue = intent.getStringExtra("pick_id");
            intent.removeExtra("pick_package");
            show(RULES);
            pickedText = textValue == null ? "" : textValue;
            pickedId = idValue == null ? "" : idValue;
            editRule(rulePackage, null);
        }
    }

    private void cloud() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, dp(12), 0, dp(4));
        header.addView(text("WebDAV云", 20, GREEN), new LinearLayout.LayoutParams(0, -2, 1));
        TextView guide = text("坚果云教程?", 16, GRAY);
        guide.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        guide.setMinHeight(dp(48));
        guide.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.jianguoyun.com/?p=2064")));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                message("未找到浏览器，请访问 help.jianguoyun.com 的第三方应用授权教程");
            }
        });
        header.addView(guide);
        body.addView(header, new LinearLayout.LayoutParams(-1, -2));
        navigationAction("配置云账号", "", this::cloudConfiguration);
        label("备份八戒规则、白名单、订阅来源、沙僧域名与屏蔽规则。不包含云密码、ROOT授权、运行权限和自动启动服务。", 13, GRAY);
        label("八戒：本地 " + data.rules().size() + " 条 / 出厂 3 条 · 沙僧：" + data.domains().size()
                + " 条\n悟空-屏蔽：" + data.hideRules().length() + " 条", 18, INK);
        action("立即备份至云端", () -> task("上传并回读校验", () -> {
            activeCloud = new CloudBackup(this);
            return "备份成功：" + activeCloud.upload();
        }));
        section("备份记录");
        label("上传回读校验后保留最新 15 份Adzen备份，不清理其他文件。", 13, GRAY);
        action("刷新云端记录", () -> task("读取云端目录", () -> {
            activeCloud = new CloudBackup(this);
            backups = activeCloud.list();
            return backups.isEmpty() ? "连接正常，暂无云端备份" : "已读取 " + backups.size() + " 份备份";
        }));
        for (CloudBackup.Entry entry : backups) action(entry.name(), () ->
                confirm("恢复这份备份？验证后替换规则，导入规则停用；不自动启用 ROOT、屏蔽、VPN 或无障碍权限。", () -> task("恢复云端备份", () -> {
                    activeCloud = new CloudBackup(this);
                    activeCloud.restore(entry);
                    stopService(new Intent(this, DnsFilterService.class));
                    stopService(new Intent(this, KeepService.class));
                    return "已恢复，请检查规则后手动启用";
                })));
    }

    private void cloudConfiguration() {
        CloudBackup current = new CloudBackup(this);
        LinearLayout form = column();
        form.setPadding(dp(20), 0, dp(20), 0);
        EditText address = input(form, "HTTPS WebDAV 地址", current.address());
        EditText account = input(form, "账号", current.account());
        EditText password = input(form, "应用授权密码（留空保留）", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        current.close();
        ThemeController.show(new AlertDialog.Builder(this).setTitle("WebDAV 配置")
                .setView(UiStyle.form(form)).setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, choice) -> task("加密保存配置", () -> {
                    try (CloudBackup writer = new CloudBackup(this)) {
                        writer.configure(address.getText().toString(), account.getText().toString(),
                                password.getText().toString());
                    }
                    backups.clear();
                    return "配置已保存";
                })));
    }

    private String eventText(JSONObject event) {
        String packageName = event.optString("package");
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(event.optLong("at"))) + "\n应用：" + appName(packageName)
                + "\n包名：" + packageName + "\n命中规则：" + event.optString("rule")
                + "\n规则来源：" + SkipLog.source(event) + "\n点击方式：" + SkipLog.action(event)
                + (event.optString("ruleId").isEmpty() ? "" : "\n规则 ID：" + event.optString("ruleId"))
                + (event.optString("screen").isEmpty() ? "" : "\n页面：" + event.optString("screen"))
                + (event.has("text") ? "\n文字：" + event.optString("text") + "\n资源 ID："
                + event.optString("viewId") + (event.optString("version").isEmpty() ? ""
                : "\n版本：" + event.optString("version"))
                : event.optBoolean("detailed", false)
                ? "\n基础日志不包含节点详情，详细信息仅保留最近一次" : "\n当时未启用节点详情记录");
    }

    private void menu(View anchor) {
        if (RulaiPageMenu.showIfRoot(this, anchor)) return;
        if (selected == RULAI_APP_RULES && rulaiRulesPage != null) {
            rulaiRulesPage.showMenu(anchor);
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        if (selected == 0)
            popupMenu.getMenu().add("1像素view保活").setCheckable(true).setChecked(PixelKeepAlive.enabled(this))
                    .setOnMenuItemClickListener(item -> {
                        PixelDefaults.toggle(this);
                        return true;
                    });
        if (selected == 0 || selected == RULES)
            popupMenu.getMenu().add("自动跳过诊断").setOnMenuItemClickListener(item -> {
                ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle("自动跳过诊断")
                        .setMessage(serviceState() + "\n\n" + BajieService.diagnostic())
                        .setPositiveButton("关闭", null));
                return true;
            });
        if (selected == RULES)
            popupMenu.getMenu().add("全局规则").setOnMenuItemClickListener(item -> {
                show(GLOBAL_RULES);
                return true;
            });
        if (selected == 1) {
            popupMenu.getMenu().add("使用说明").setOnMenuItemClickListener(item -> {
                ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle("沙僧使用说明")
                        .setMessage("沙僧通过本地 VPN 过滤系统 UDP DNS，不需要 ROOT 或 LSPosed，不修改系统 hosts。会占用系统 VPN 通道。\n\n全局模式覆盖所有应用；关闭全局时仅处理已选应用。修改应用范围前需先关闭代理，重新开启后生效。\n\n自动启动只在先前已开启代理且 VPN 授权仍有效时，于开机尝试恢复。域名悬浮窗需系统悬浮窗权限，仅显示 DNS 域名，不显示 HTTPS 完整 URL。\n\n应用自带 DoH/DoT、TCP DNS、直接 IP 和缓存不在过滤范围内。")
                        .setPositiveButton("知道了", null));
                return true;
            });
            popupMenu.getMenu().add("规则来源").setOnMenuItemClickListener(item -> {
                ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle("过滤规则来源")
                        .setMessage("过滤规则页支持从文件或 HTTPS URL 导入 hosts / 纯域名列表，合并去重后在本机保存。当前没有预置第三方规则或自动更新订阅。")
                        .setPositiveButton("关闭", null));
                return true;
            });
            popupMenu.getMenu().add("上游 DNS 设置").setOnMenuItemClickListener(item -> {
                singleInput("上游 DNS IPv4", data.text("dns_upstream", "223.5.5.5"), value -> {
                    if (!DnsFilterService.ipv4(value)) throw new IllegalArgumentException("请输入 IPv4 地址");
                    data.setText("dns_upstream", value);
                    message("已保存，重新开启代理后生效");
                });
                return true;
            });
        } else if (selected == RULES && appListPage != null) {
            popupMenu.getMenu().add("全部启用").setOnMenuItemClickListener(item -> {
                confirm("启用列表内应用？白名单应用保持保护，规则的独立开关保持原状。", () -> appListPage.setAllEnabled(true));
                return true;
            });
            popupMenu.getMenu().add("全部禁用").setOnMenuItemClickListener(item -> {
                confirm("暂停列表内所有应用？", () -> appListPage.setAllEnabled(false));
                return true;
            });
            popupMenu.getMenu().add("隐藏未启用应用").setCheckable(true)
                    .setChecked(data.flag("hide_disabled_apps", false))
                    .setOnMenuItemClickListener(item -> {
                        appListPage.toggleHideDisabled();
                        return true;
                    });
            popupMenu.getMenu().add("清空本地规则").setOnMenuItemClickListener(item -> {
                confirm("清空本地规则？订阅规则保留。", () -> {
                    try {
                        data.clearLocalRules();
                        show(RULES);
                    } catch (JSONException error) {
                        message(error.getMessage());
                    }
                });
                return true;
            });
        } else if (selected == APP_RULES) {
            boolean whitelisted = data.packages("whitelist").contains(appRulesPackage);
            popupMenu.getMenu().add(whitelisted ? "已加入白名单" : "加入白名单").setEnabled(!whitelisted)
                    .setOnMenuItemClickListener(item -> {
                        Set<String> safe = data.packages("whitelist");
                        safe.add(appRulesPackage);
                        data.packages("whitelist", safe);
                        message("已加入白名单，此应用不再执行自动跳过");
                        show(APP_RULES);
                        return true;
                    });
        } else if (selected == EXTENSIONS) {
            popupMenu.getMenu().add("功能说明").setOnMenuItemClickListener(item -> {
                ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle("八戒扩展功能")
                        .setMessage("这些开关连接Adzen扩展策略。验证码需要通知使用权；视频、安装和提示操作需要无障碍，并遵守白名单与暂停应用设置。不同应用版本仍需验证。")
                        .setPositiveButton("知道了", null));
                return true;
            });
        } else if (selected == WHITELIST) {
            popupMenu.getMenu().add("清空白名单").setOnMenuItemClickListener(item -> {
                confirm("移除所有白名单应用？规则开关与暂停应用保持原状。", () -> {
                    data.packages("whitelist", Collections.emptySet());
                    show(WHITELIST);
                });
                return true;
            });
        } else if (selected == 0) {
            popupMenu.getMenu().add("Adzen使用说明").setOnMenuItemClickListener(item -> {
                FeatureGuide.show(this);
                return true;
            });
        } else {
            popupMenu.getMenu().add("导入规则").setOnMenuItemClickListener(item -> {
                document(true);
                return true;
            });
            popupMenu.getMenu().add("导出规则").setOnMenuItemClickListener(item -> {
                document(false);
                return true;
            });
        }
        if (selected == ROOT)
            popupMenu.getMenu().add("清理日志").setOnMenuItemClickListener(item -> {
                task("清理守护日志", () -> {
                    RootActions actions = new RootActions(this);
                    String result = actions.clearGuardLogs();
                    data.setText("root_last", actions.status());
                    return result;
                });
                return true;
            });
        PageMenus.logsOnly(this, popupMenu);
        popupMenu.show();
    }

    private void enablePixelKeepAlive() {
        if (!Settings.canDrawOverlays(this)) {
            ThemeController.show(new AlertDialog.Builder(this)
                    .setTitle("1像素view保活")
                    .setMessage("需要允许显示在其他应用上层，以添加不接收触摸的 1 像素窗口。在部分手机上可改善后台存活，仍受系统后台策略管理。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往授权", (dialog, choice) -> {
                        pendingPixelPermission = true;
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (RuntimeException error) {
                            pendingPixelPermission = false;
                            message("请在系统设置中允许显示悬浮窗后重新开启");
                        }
                    }));
        } else if (!PixelKeepAlive.setEnabled(this, true))
            message("像素窗口添加失败，请检查悬浮窗权限");
    }

    private void goBack() {
        show(switch (selected) {
            case APP_RULES -> appRulesReturnPage;
            case RULAI_RULES -> RULAI;
            case RULAI_APP_RULES -> RULAI_RULES;
            case GENERAL, CLOUD, BACKGROUND -> 3;
            case DOMAINS -> 1;
            case ROOT, HOSTS, RULAI -> 2;
            default -> 0;
        });
    }

    @Override
    public void onBackPressed() {
        if (selected != 0) goBack();
        else super.onBackPressed();
    }

    private void updateApplicationCount(TextView target) {
        catalogIo.execute(() -> {
            int enabledCount = AppCatalog.enabledCount(this, data);
            main.post(() -> {
                if (isDestroyed() || target != applicationCountView || !target.isAttachedToWindow()) return;
                UiStyle.update(target, enabledCount + " 个");
            });
        });
    }

    private String serviceState() {
        if (!data.flag("running", true)) return "自动跳过已暂停";
        if (BajieService.connected()) return "无障碍已连接 · 自动跳过运行中";
        return "自动跳过已启用 · 请开启无障碍服务";
    }

    private void applications(boolean whitelistOnly) {
        LspModuleWhitelist.refresh(this);
        BajieAppListPage retainedList = whitelistOnly ? null : retainedAppListPage;
        retainedAppListPage = null;
        appListPage = retainedList != null ? retainedList
                : new BajieAppListPage(this, data, whitelistOnly,
                this::openApplicationRules,
                () -> {
                    if (!whitelistOnly) return;
                    multiPicker("添加白名单应用", "whitelist", true, packages -> {
                        var safe = data.packages("whitelist");
                        safe.addAll(packages);
                        data.packages("whitelist", safe);
                        show(WHITELIST);
                    });
                }, Collections.emptyList(), true);
        if (retainedList != null) appListPage.refreshState();
        body.addView(appListPage, new LinearLayout.LayoutParams(-1, -2));
        if (!whitelistOnly) {
            var page = appListPage;
            scroll.refreshAction(() -> {
                if (refreshingCatalog) return;
                refreshingCatalog = true;
                page.refreshing();
                loadApplications(page, false, true);
            }, appListPage::pullHint);
        }
        loadApplications(appListPage, whitelistOnly, false);
    }

    private void loadApplications(BajieAppListPage page, boolean whitelistOnly, boolean refresh) {
        int savedScroll = refresh ? scroll.getScrollY()
                : scrollPositions.get(whitelistOnly ? WHITELIST : RULES, 0);
        catalogIo.execute(() -> {
            try {
                AppCatalog.Snapshot snapshot = refresh ? AppCatalog.refresh(this) : AppCatalog.snapshot(this);
                var appNames = new HashMap<>(snapshot.names());
                installedApps = snapshot.names();
                appNames.remove(getPackageName());
                var kinds = new HashMap<>(snapshot.kinds());
                for (String key : List.of("whitelist", "disabled"))
                    for (String packageName : data.packages(key))
                        if (!appNames.containsKey(packageName)) {
                            appNames.put(packageName, appName(packageName));
                            kinds.putIfAbsent(packageName, SkipAppPolicy.Kind.UNAVAILABLE);
                        }
                Map<String, Integer> counts = new HashMap<>();
                for (Rule rule : data.rules())
                    counts.merge(rule.packageName(), 1, Integer::sum);
                main.post(() -> {
                    if (refresh) refreshingCatalog = false;
                    if (isDestroyed() || appListPage != page) return;
                    int restore = page.isLoading() ? savedScroll : scroll.getScrollY();
                    page.addPrepared(appNames, kinds, counts);
                    scroll.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (scroll.getViewTreeObserver().isAlive())
                                        scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    if (appListPage == page) scroll.scrollTo(0, restore);
                                }
                            });
                    if (refresh) message("应用列表已刷新");
                });
            } catch (RuntimeException error) {
                main.post(() -> {
                    if (refresh) refreshingCatalog = false;
                    if (!isDestroyed() && appListPage == page) {
                        page.refreshFailed();
                        message("读取应用列表失败，请下拉重试");
                    }
                });
            }
        });
    }

    private void openApplicationRules(String packageName) {
        openApplicationRules(packageName, RULES);
    }

    private void openApplicationRules(String packageName, int returnPage) {
        focusedSkip = null;
        appRulesPackage = packageName;
        appRulesReturnPage = returnPage;
        show(APP_RULES);
    }

    private void openSkipRules(JSONObject event, int returnPage) {
        focusedSkip = event;
        appRulesPackage = event.optString("package");
        appRulesReturnPage = returnPage;
        show(APP_RULES);
    }

    private void applicationRules() {
        if (appRulesPackage == null) {
            label("请从自动跳过列表选择应用", 15, GRAY);
            navigationAction("打开应用列表", "", () -> show(RULES));
            return;
        }
        SkipAppPolicy policy = new SkipAppPolicy(this);
        boolean user = policy.isUser(appRulesPackage);
        if (user) data.ensureAppDefaults(appRulesPackage);
        label(appName(appRulesPackage), 22, INK);
        label(appRulesPackage, 13, GRAY);
        switchRow("启用此应用", user && !data.packages("disabled").contains(appRulesPackage)
                        && !data.packages("whitelist").contains(appRulesPackage),
                "此开关控制本应用的自动跳过与扩展，具体规则仍需单独开启。", enabled -> {
                    if (enabled && !policy.isUser(appRulesPackage)) {
                        message(policy.reason(appRulesPackage));
                        show(APP_RULES);
                        return;
                    }
                    if (enabled && data.packages("whitelist").contains(appRulesPackage)) {
                        message("请先从白名单移除此应用");
                        show(APP_RULES);
                        return;
                    }
                    var disabled = data.packages("disabled");
                    if (enabled) {
                        disabled.remove(appRulesPackage);
                        data.enableAppDefaults(appRulesPackage);
                    } else disabled.add(appRulesPackage);
                    data.packages("disabled", disabled);
                    show(APP_RULES);
                }).setEnabled(user);
        if (!user) label(policy.reason(appRulesPackage), 13, GRAY);
        if (data.packages("whitelist").contains(appRulesPackage))
            label("此应用在白名单中，不执行跳过。", 13, GRAY);
        focusedRuleId = focusedSkip == null ? "" : SkipLog.focusId(data, focusedSkip);
        if (focusedSkip != null) {
            section("本次跳过");
            label("命中规则：" + focusedSkip.optString("rule") + "\n来源："
                    + SkipLog.source(focusedSkip) + " · " + SkipLog.action(focusedSkip), 13, GRAY);
        }
        boolean foundFocus = "@automatic".equals(focusedRuleId);
        if (foundFocus)
            highlightRule(switchRow(
                    "开屏自动识别（实验）", data.flag("detect", false),
                    "本次由自动识别触发，可在这里关闭。", enabled -> data.setFlag("detect", enabled)));
        action("＋ 添加专属规则", () -> editRule(appRulesPackage, null));
        List<Rule> local = new ArrayList<>(), subscription = new ArrayList<>();
        for (Rule rule : data.executionRules())
            if (appRulesPackage.equals(rule.packageName()))
                (data.isSubscriptionRule(rule) ? subscription : local).add(rule);
        List<Rule> factory = data.factoryRules(appRulesPackage);
        for (var group : List.of(local, subscription, factory))
            if (group.stream().anyMatch(rule -> rule.id().equals(focusedRuleId))) {
                data.setFlag("fold_" + (group == local ? "app_local"
                        : group == subscription ? "app_subscription" : "app_factory_global"), true);
                foundFocus = true;
            }
        if (focusedSkip != null && !foundFocus)
            label("未找到可准确定位的规则，可能是旧记录未保存标识，或该规则已删除/更新。",
                    13, GRAY);
        fold("app_local", "专属规则", local.size() + " 条", true, () -> ruleRows(local));
        fold("app_subscription", "订阅规则", subscription.size() + " 条", true,
                () -> ruleRows(subscription));
        fold("app_factory_global", "默认规则", "3 条", true,
                () -> ruleRows(factory, appRulesPackage));
    }

    private void ruleRows(List<Rule> rules) {
        ruleRows(rules, null);
    }

    private void ruleRows(List<Rule> rules, String factoryPackage) {
        if (rules.isEmpty()) label("暂无规则", 15, GRAY);
        var visible = new ArrayList<>(rules);
        if (selected == APP_RULES && !focusedRuleId.isEmpty())
            visible.sort(Comparator.comparing(rule -> !rule.id().equals(focusedRuleId)));
        for (Rule rule : visible.subList(0, Math.min(40, visible.size()))) {
            FactoryRules.Spec factory = FactoryRules.find(rule.id());
            String name = rule.title();
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text((rule.packageName().equals("*")
                    ? "通用" : appName(rule.packageName())) + " · " + name, 18, INK);
            title.setPadding(0, dp(8), dp(8), dp(8));
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            Switch state = new Switch(this);
            state.setContentDescription("启用规则 " + name);
            state.setMinHeight(dp(48));
            state.setChecked(rule.enabled());
            row.addView(state);
            body.addView(row);
            state.setOnCheckedChangeListener((button, enabled) -> {
                if (enabled && (data.packages("whitelist").contains(rule.packageName())
                        || data.packages("disabled").contains(rule.packageName()))) {
                    state.setChecked(false);
                    message("该应用处于白名单或暂停列表，不能启用规则");
                    return;
                }
                try {
                    if (factory != null && factoryPackage != null)
                        data.setAppDefault(factoryPackage, rule.id(), enabled);
                    else data.put(rule.withEnabled(enabled));
                } catch (JSONException | IllegalArgumentException error) {
                    message(error.getMessage());
                }
            });
            if (factory != null) {
                label(factory.summary(), 13, GRAY);
                title.setOnClickListener(view -> ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle(rule.title()).setMessage(factory.summary())
                        .setPositiveButton("关闭", null)));
            } else if (rule.nativeRule() != null) {
                label("屏蔽 " + (rule.nativeRule().mode().equals("popup") ? "整个弹窗" : "View")
                        + " · 需要屏蔽与 LSPosed\n页面：" + rule.nativeRule().activityName() + "\n长按删除", 13, GRAY);
                title.setOnClickListener(view -> ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle(rule.title())
                        .setMessage("操作：" + (rule.nativeRule().mode().equals("popup") ? "屏蔽整个弹窗" : "屏蔽 View")
                                + "\n控件路径：" + rule.nativeRule().viewPath()
                                + "\n可通过右侧开关停用，长按删除。")
                        .setPositiveButton("关闭", null)));
            } else if (rule.gkd() != null) {
                label(rule.gkd().summary() + "\n冷却 " + rule.cooldownMillis()
                        + " 毫秒 · 每次最多 " + rule.limitPerSession() + " 次", 13, GRAY);
                title.setOnClickListener(view -> ThemeController.show(new AlertDialog.Builder(this)
                        .setTitle(rule.title()).setMessage(rule.gkd().summary())
                        .setPositiveButton("关闭", null)));
            } else {
                label(rule.packageName() + "\n"
                        + (rule.text().isEmpty() ? "" : "文字：" + rule.text() + "\n")
                        + (rule.viewId().isEmpty() ? "" : "资源 ID：" + rule.viewId() + "\n")
                        + "冷却 " + rule.cooldownMillis() / 1000 + " 秒 · 每次进入应用最多 "
                        + rule.limitPerSession() + " 次", 13, GRAY);
                title.setOnClickListener(view -> editRule(rule.packageName(),
                        rule.withEnabled(state.isChecked())));
            }
            if (factory == null && !data.isSubscriptionRule(rule)) {
                title.setContentDescription("专属规则 " + rule.id());
                View.OnLongClickListener deleteRule = view -> {
                    confirm("删除专属规则「" + rule.title() + "」？", () -> {
                        try {
                            data.remove(rule.id());
                            show(selected);
                        } catch (JSONException error) {
                            message(error.getMessage());
                        }
                    });
                    return true;
                };
                title.setOnLongClickListener(deleteRule);
                row.setOnLongClickListener(deleteRule);
            }
            ripple(title);
            if (selected == APP_RULES && rule.id().equals(focusedRuleId))
                highlightRule(row);
            divider(body);
        }
        if (rules.size() > 40) {
            LinearLayout parent = body;
            Button more = new Button(this);
            more.setText("继续加载规则（剩余 " + (rules.size() - 40) + " 条）");
            more.setContentDescription("继续加载跳过规则");
            UiStyle.polish(more);
            parent.addView(more, new LinearLayout.LayoutParams(-1, -2));
            more.setOnClickListener(view -> {
                parent.removeView(more);
                LinearLayout previous = body;
                body = parent;
                try {
                    ruleRows(visible.subList(40, visible.size()), factoryPackage);
                    UiStyle.polish(parent);
                } finally {
                    body = previous;
                }
            });
        }
    }

    private void highlightRule(View row) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0F3EE);
        background.setCornerRadius(dp(10));
        background.setStroke(dp(1), GREEN);
        row.setBackground(background);
        row.setPadding(dp(10), dp(6), dp(10), dp(6));
        row.setContentDescription("本次跳过规则 " + focusedRuleId);
        highlightedRule = row;
    }

    private void editRule(String packageName, Rule current) {
        int returnPage = selected == LOCAL_RULES || selected == APP_RULES ? selected : RULES;
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        form.addView(text(appName(packageName) + "\n" + packageName, 13, GRAY));
        EditText name = input(form, "规则名称", current == null ? "跳过开屏广告" : current.title());
        EditText text = input(form, "控件准确文字（可选）", current == null
                ? (pickedText == null ? "跳过" : pickedText) : current.text());
        EditText id = input(form, "资源 ID（可选，例如 包名:id/skip）", current == null
                ? (pickedId == null ? "" : pickedId) : current.viewId());
        pickedText = pickedId = null;
        EditText delay = input(form, "冷却秒数（1–60）", current == null ? "3" : current.cooldownMillis() / 1000 + "");
        delay.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText limit = input(form, "每次进入应用最多点击次数（1–5）",
                current == null ? "2" : current.limitPerSession() + "");
        limit.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(text("两种条件都填写时须同时命中。只点击可点击的小范围控件，不点击大片容器或输入框。", 13, GRAY));
        ScrollView content = new PullRefreshScrollView(this);
        content.addView(form);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(current == null ? "添加规则" : "编辑规则").setView(UiStyle.form(content))
                .setNegativeButton("取消", null).setPositiveButton("保存", null);
        if (current != null)
            dialog.setNeutralButton("删除", (ignored, option) -> ThemeController.show(new AlertDialog.Builder(this)
                    .setMessage("删除这条规则？").setNegativeButton("取消", null)
                    .setPositiveButton("删除", (item, choice) -> {
                        try {
                            data.remove(current.id());
                            show(returnPage);
                        } catch (JSONException error) {
                            message("删除失败");
                        }
                    })));
        AlertDialog created = dialog.create();
        created.setOnShowListener(shown -> created.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        boolean requestedEnabled = current == null || current.enabled();
                        boolean enabled = requestedEnabled
                                && !data.packages("whitelist").contains(packageName)
                                && !data.packages("disabled").contains(packageName);
                        Rule rule = new Rule(current == null ? UUID.randomUUID().toString() : current.id(),
                                packageName, name.getText().toString().trim(), text.getText().toString(),
                                id.getText().toString(), enabled,
                                Long.parseLong(delay.getText().toString()) * 1000,
                                Integer.parseInt(limit.getText().toString()),
                                current == null || current.matchDescription());
                        data.put(rule);
                        created.dismiss();
                        show(returnPage);
                    } catch (JSONException | IllegalArgumentException error) {
                        message(error.getMessage());
                    }
                }));
        ThemeController.show(created);
    }

    private void history() {
        section("跳过统计");
        TextView summary = text("今日跳过  " + data.daily() + " 次\n累计跳过  " + data.total()
                + " 次   ·   长按清理统计与日志"
                + (data.automaticTotal() > 0
                ? "\n其中自动识别（无规则应用）  " + data.automaticTotal() + " 次" : ""), 22, INK);
        summary.setPadding(0, dp(12), 0, dp(16));
        summary.setLineSpacing(dp(4), 1);
        summary.setContentDescription("长按清理统计与日志");
        body.addView(summary);
        summary.setOnLongClickListener(view -> {
            PageMenus.confirmStatistics(this);
            return true;
        });
        var array = data.history();
        fold("history", "最近跳过记录", array.length() + " 条", true, () -> {
            if (array.length() == 0) label("暂无成功跳过记录", 15, GRAY);
            int count = data.flag("history_all", false) ? array.length()
                    : Math.min(8, array.length());
            for (int index = 0; index < count; index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) continue;
                String packageName = item.optString("package");
                String row = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date(item.optLong("at"))) + "  "
                        + (item.optString("kind").equals("extension") ? "扩展 "
                        : item.optBoolean("automatic", false) ? "自动识别 " : "跳过 ")
                        + appName(packageName) + " · " + item.optString("rule")
                        + " · " + SkipLog.source(item)
                        + (item.optString("action").isEmpty() ? "" : " · " + item.optString("action"));
                TextView entry = text(row, 13, GRAY);
                entry.setPadding(0, dp(6), 0, dp(6));
                entry.setLineSpacing(dp(2), 1);
                entry.setContentDescription("跳过日志 " + item.optString("rule"));
                ripple(entry);
                body.addView(entry);
                entry.setOnClickListener(ignored -> {
                    JSONObject detail = item;
                    JSONObject latest = data.recentClick();
                    if (latest != null && !item.optString("eventId").isEmpty()
                            && item.optString("eventId").equals(latest.optString("eventId")))
                        detail = latest;
                    final JSONObject selectedEvent = detail;
                    ThemeController.show(new AlertDialog.Builder(this)
                            .setTitle("点击日志")
                            .setMessage(eventText(detail))
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("查看应用规则",
                                    (dialog, option) -> openSkipRules(selectedEvent, HISTORY)));
                });
                divider(body);
            }
            if (array.length() > 8)
                action(data.flag("history_all", false) ? "收起记录"
                        : "展开全部 " + array.length() + " 条", () -> {
                    data.setFlag("history_all", !data.flag("history_all", false));
                    show(HISTORY);
                });
            action("清空日志", () -> confirm("仅清空记录列表，今日与累计次数保持不变。",
                    () -> {
                        data.clearHistory();
                        show(HISTORY);
                    }));
            CompactPages.apply(this);
        });
    }

    private void settings() {
        status = text(serviceState(), 18, INK);
        status.setPadding(0, dp(16), 0, dp(8));
        body.addView(status);
        navigationAction("打开系统无障碍设置", "", this::accessibility);
        section("运行设置");
        toggle("开屏自动识别（实验）", "detect", false,
                "仅对没有自建规则的应用生效。只识别进入应用后 8 秒内、屏幕右上或右下角明确的‘跳过’按钮，每次进入最多两次；白名单和暂停应用不执行。");
        preferenceRow("启用自动跳过", "running", true,
                "开启无障碍后运行；关闭后暂停规则执行与自动识别。");
        preferenceRow("记录节点详情", "details", false,
                "保存成功点击的文字和资源 ID，之后可从统计日志中查看和清空。");
        preferenceRow("跳过后提醒", "remind", true,
                "成功跳过后显示提示，与日志记录独立。");
        preferenceRow("使用默认 Toast", "system_toast", false,
                "使用系统提示样式；关闭后显示无背景黑色文字。");
        navigationAction("跳过提示语：" + data.text("hint_text", "跳过"), "", () ->
                singleInput("跳过提示语", data.text("hint_text", "跳过"), value -> {
                    if (value.codePointCount(0, value.length()) > 40)
                        throw new IllegalArgumentException("最多 40 个字");
                    data.setText("hint_text", value.isEmpty() ? "跳过" : value);
                    show(GENERAL);
                }));
    }

    private void preferenceRow(String title, String key, boolean fallback, String hint) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        LinearLayout labels = column();
        labels.addView(text(title, 18, INK));
        TextView detail = text(hint, 13, GRAY);
        detail.setPadding(0, dp(4), dp(10), 0);
        labels.addView(detail);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        CheckBox check = new CheckBox(this);
        check.setContentDescription(title);
        check.setChecked(data.flag(key, fallback));
        row.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48)));
        check.setOnCheckedChangeListener((button, enabled) -> {
            data.setFlag(key, enabled);
            if (key.equals("running") && status != null) UiStyle.update(status, serviceState());
        });
        row.setOnClickListener(view -> check.setChecked(!check.isChecked()));
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        divider(body);
        RowAlignment.apply(row);
    }

    private void multiPicker(String title, String key, boolean multiple,
                             Consumer<Set<String>> save) {
        if (busy) {
            message("正在处理其他操作");
            return;
        }
        busy = true;
        int expected = selected;
        catalogIo.execute(() -> {
            try {
                Map<String, String> labels = new HashMap<>();
                Set<String> ineligible = new HashSet<>();
                if (key.equals("rulai_scope")) {
                    AppCatalog.Snapshot snapshot = AppCatalog.snapshot(this);
                    labels.putAll(snapshot.names());
                    labels.remove(getPackageName());
                    for (String packageName : labels.keySet()) {
                        boolean selectable = snapshot.kinds().get(packageName) == SkipAppPolicy.Kind.USER
                                && !snapshot.modules().contains(packageName);
                        if (!selectable) ineligible.add(packageName);
                    }
                } else {
                    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    for (ResolveInfo result : getPackageManager().queryIntentActivities(query, 0)) {
                        if (result.activityInfo == null || result.activityInfo.applicationInfo == null)
                            continue;
                        var info = result.activityInfo.applicationInfo;
                        if (!info.packageName.equals(getPackageName())
                                && (info.flags & (ApplicationInfo.FLAG_SYSTEM
                                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
                                && !SkipAppPolicy.isVendorSystemPackage(info.packageName))
                            labels.put(info.packageName, result.loadLabel(getPackageManager()).toString());
                    }
                }
                Set<String> selected = key.equals("rulai_scope") ? rulaiScope.selectedPackages()
                        : data.packages(key);
                for (String packageName : selected) {
                    labels.putIfAbsent(packageName, appName(packageName));
                    if (key.equals("rulai_scope") && !new SkipAppPolicy(this).isUser(packageName))
                        ineligible.add(packageName);
                }
                main.post(() -> {
                    busy = false;
                    if (isFinishing() || isDestroyed() || this.selected != expected) return;
                    new AppSelectionDialog(this, title, labels, selected, multiple,
                            key.equals("rulai_scope") ? ineligible : null,
                            packages -> {
                                if (key.equals("dns_apps") && DnsFilterService.active)
                                    throw new IllegalArgumentException("请先关闭代理，再保存应用范围");
                                save.accept(packages);
                            }).show();
                });
            } catch (RuntimeException error) {
                main.post(() -> {
                    busy = false;
                    if (!isFinishing() && !isDestroyed())
                        message("读取应用列表失败：" + error.getMessage());
                });
            }
        });
    }

    private void picker(boolean whitelist, Consumer<String> selectedPackage) {
        picker(whitelist, selectedPackage, null);
    }

    private void picker(boolean whitelist, Consumer<String> selectedPackage, String dnsKey) {
        if (selectedPackage == null) {
            final String sessionKey = dnsKey != null ? dnsKey : whitelist
                    ? "whitelist" : "disabled";
            multiPicker(dnsKey != null ? "拦截应用" : whitelist ? "应用白名单" : "暂停应用",
                    sessionKey, false, packages -> {
                        data.packages(sessionKey, packages);
                        show(selected);
                    });
            return;
        }
        if (busy) return;
        busy = true;
        ioExecutor.execute(() -> {
            Map<String, String> names = new HashMap<>();
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo resolved : getPackageManager().queryIntentActivities(query, 0)) {
                if (resolved.activityInfo == null) continue;
                var info = resolved.activityInfo.applicationInfo;
                if (!info.packageName.equals(getPackageName())
                        && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && !SkipAppPolicy.isVendorSystemPackage(info.packageName)
                        || "rulai_scope".equals(dnsKey)))
                    names.put(info.packageName, resolved.loadLabel(getPackageManager()).toString());
            }
            var packages = new ArrayList<>(names.keySet());
            packages.sort(Comparator.comparing(names::get, Collator.getInstance(Locale.CHINA)));
            main.post(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                LinearLayout form = column();
                form.setPadding(dp(16), 0, dp(16), 0);
                EditText search = input(form, "搜索应用名 / 包名", "");
                ListView list = new ListView(this);
                form.addView(list, new LinearLayout.LayoutParams(-1, dp(320)));
                var visible = new ArrayList<String>();
                Runnable render = () -> {
                    visible.clear();
                    var display = new ArrayList<>();
                    String needle = search.getText().toString().toLowerCase(Locale.ROOT);
                    for (String packageName : packages)
                        if ((names.get(packageName) + " " + packageName)
                                .toLowerCase(Locale.ROOT).contains(needle)) {
                            visible.add(packageName);
                            display.add(names.get(packageName) + "\n" + packageName);
                        }
                    list.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, display));
                };
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                        render.run();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
                render.run();
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("选择应用").setView(UiStyle.form(form)).setNegativeButton("取消", null).create();
                list.setOnItemClickListener((adapter, view, position, id) -> {
                    String packageName = visible.get(position);
                    dialog.dismiss();
                    selectedPackage.accept(packageName);
                });
                ThemeController.show(dialog);
            });
        });
    }

    private void document(boolean importing) {
        if (busy) {
            message("正在处理文件");
            return;
        }
        Intent intent = new Intent(importing ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
        if (!importing) intent.putExtra(Intent.EXTRA_TITLE, "xiyouF4-rules.json");
        try {
            startActivityForResult(intent, importing ? OPEN : selected == LOCAL_RULES ? SAVE_LOCAL : SAVE);
        } catch (RuntimeException error) {
            message("没有可用的文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VPN) {
            if (result == RESULT_OK) startDns();
            else {
                this.data.setFlag("dns_enabled", false);
                message("VPN 未授权");
                show(1);
            }
            return;
        } else if (request == HOSTS_FILE) {
            if (result == RESULT_OK && data != null && data.getData() != null)
                task("读取 hosts 文件", () -> {
                    try (InputStream input = getContentResolver().openInputStream(data.getData());
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        if (input == null) throw new IOException("文件不可读");
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            if (output.size() + read > 8388608) throw new IOException("文件超过 8 MiB");
                            output.write(buffer, 0, read);
                        }
                        return mergeDomains(output.toString(StandardCharsets.UTF_8.name()));
                    }
                });
            return;
        } else if ((request != OPEN && request != SAVE && request != SAVE_LOCAL) || result != RESULT_OK
                || data == null || data.getData() == null)
            return;
        busy = true;
        ioExecutor.execute(() -> {
            String outcome;
            try {
                if (request == OPEN) {
                    try (InputStream input = getContentResolver().openInputStream(data.getData());
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        if (input == null) throw new IOException("文件不可读");
                        byte[] buffer = new byte[4096];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            if (output.size() + read > 1048576) throw new IOException("规则文件超过 1 MiB");
                            output.write(buffer, 0, read);
                        }
                        int imported = this.data.importRules(output.toString(StandardCharsets.UTF_8.name()));
                        outcome = "已导入 " + imported + " 条规则，默认停用";
                    }
                } else try (OutputStream output = getContentResolver()
                        .openOutputStream(data.getData(), "wt")) {
                    if (output == null) throw new IOException("文件不可写");
                    output.write((request == SAVE_LOCAL ? this.data.exportLocalRules()
                            : this.data.exportRules()).getBytes(StandardCharsets.UTF_8));
                    outcome = "规则已导出";
                }
            } catch (IOException | JSONException | IllegalArgumentException | SecurityException error) {
                outcome = "操作失败：" + error.getMessage();
            }
            String finalOutcome = outcome;
            main.post(() -> {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                message(finalOutcome);
                show(selected);
            });
        });
    }

    private void toggle(String label, String key, boolean fallback, String hint) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextSize(18);
        toggle.setMinHeight(dp(52));
        toggle.setChecked(data.flag(key, fallback));
        body.addView(toggle);
        toggle.setOnCheckedChangeListener((button, enabled) -> data.setFlag(key, enabled));
        label(hint, 13, GRAY);
        divider(body);
    }

    private void section(String title) {
        TextView heading = text(title, 16, GREEN);
        heading.setPadding(0, dp(24), 0, dp(8));
        heading.setTypeface(null, Typeface.BOLD);
        body.addView(heading);
    }

    private void action(String title, Runnable listener) {
        TextView action = text(title, 18, INK);
        action.setMinHeight(dp(48));
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setPadding(0, dp(8), 0, dp(8));
        ripple(action);
        body.addView(action);
        action.setOnClickListener(view -> listener.run());
    }

    private void navigationAction(String title, String hint, Runnable listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        row.setMinimumHeight(dp(hint.isEmpty() ? 56 : 64));
        row.setContentDescription("进入 " + title);
        LinearLayout labels = column();
        TextView titleView = text(title, 18, INK);
        labels.addView(titleView);
        if (!hint.isEmpty()) {
            TextView detail = text(hint, 13, GRAY);
            detail.setPadding(0, dp(4), dp(8), 0);
            labels.addView(detail);
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = text("›", 26, INK);
        chevron.setGravity(Gravity.CENTER);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(28), dp(48)));
        ripple(row);
        row.setOnClickListener(view -> listener.run());
        titleView.setOnClickListener(view -> listener.run());
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        divider(body);
        RowAlignment.apply(row);
    }

    private void label(String value, int size, int color) {
        TextView view = text(value, size, color);
        view.setPadding(0, dp(4), 0, dp(8));
        body.addView(view);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        UiStyle.text(view, size, color);
        return view;
    }

    private EditText input(LinearLayout parent, String hint, String value) {
        EditText input = new EditText(this);
        input.setTextSize(18);
        input.setHint(hint);
        input.setText(value);
        input.setMinHeight(dp(48));
        UiStyle.polish(input);
        parent.addView(input);
        return input;
    }

    private LinearLayout column() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        return parent;
    }

    private void divider(LinearLayout parent) {
        UiStyle.divider(parent, 0);
    }

    private void ripple(View target) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        target.setBackgroundResource(value.resourceId);
    }

    private String appName(String packageName) {
        String fastName = installedApps.get(packageName);
        if (fastName != null) return fastName;
        long now = SystemClock.elapsedRealtime();
        Label cached = labelCache.get(packageName);
        if (cached != null && now - cached.at() < 60_000) return cached.value();
        String resolved;
        try {
            resolved = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            String display = packageName;
            for (FactoryRules.Spec spec : FactoryRules.all()) if (spec.packageName().equals(packageName)) {
                display = spec.appName();
                break;
            }
            resolved = display;
        }
        if (labelCache.size() > 512) labelCache.clear();
        labelCache.put(packageName, new Label(resolved, now));
        return resolved;
    }

    private void message(String value) {
        Toast.makeText(this, value == null ? "操作失败" : value, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void confirmClearStatistics(DialogInterface dialog, int which) {
        PageMenus.clearStatistics(this);
        show(HISTORY);
    }

    private void rulai() {
        switchRow("启用如来", data.flag("rulai", false), "在作用域内的应用中按规则屏蔽视图，并开启屏蔽编辑", this::rulaiToggled);
        scopeState = text(rulaiScope.summary(), 14, GRAY);
        scopeState.setMinHeight(dp(48));
        scopeState.setOnClickListener(view -> pickRulaiScope());
        ripple(scopeState);
        body.addView(scopeState);
        section("应用规则");
        rulaiRules();
        RulaiPageMenu.showMore(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeController.configuration(newConfig);
        ThemeController.refresh(this);
    }

    @FunctionalInterface
    private interface Job {
        String run() throws Exception;
    }

    private record Label(String value, long at) {
    }
}
