/*
 * Shows a scrollable Android list of apps with a search box, a summary line and one row per
 * package, where each row has a switch and, outside whitelist mode, a link to that app's rules. In
 * whitelist mode it lists only whitelisted packages; otherwise it lists only USER-kind packages.
 * The constructor seeds names from rules and the stored package sets unless loading, then
 * refresh() rebuilds every visible row. Callers drive the pull-to-refresh flow: refreshing() sets
 * loading, then addInstalled or addPrepared swaps in new data, or refreshFailed() ends loading
 * with the old data. rowCache, ordered and kinds are caches that must be cleared or marked dirty
 * whenever the data behind them changes.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.FactoryRules;
import io.github.k7767c.adzen.engine.Rule;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/** 仅展示非系统、未排除的应用；默认启用用户应用，并支持分批和常用项目回收。 */
final class BajieAppListPage extends LinearLayout {

    private final Activity activity;
    private final LocalData data;
    private final SkipAppPolicy policy;
    private final boolean whitelist;
    private final Consumer<String> openRules;
    private final LinearLayout rows;
    private final EditText search;
    private final TextView summary;
    /**
     * Maps each package name to its display label, and is the source for the sorted order kept in
     * ordered.
     */
    private final Map<String, String> names = new TreeMap<>();
    /**
     * Caps how many matching rows refresh() builds; it is reset to BATCH on a new query or hide
     * toggle and grows by BATCH per "load more" tap.
     */
    private int visibleLimit = BATCH;
    private static final int BATCH = 40;
    /**
     * Caches each package's kind, filled lazily by kind() and replaced wholesale by addPrepared.
     */
    private final Map<String, SkipAppPolicy.Kind> kinds = new HashMap<>();
    private TextView refreshHint;
    /**
     * The access-order flag (true) makes this an LRU cache: get() moves an entry to the end, and
     * removeEldestEntry drops the least recently used row once more than 80 are held.
     */
    private final Map<String, LinearLayout> rowCache = new LinkedHashMap<>(64, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, LinearLayout> eldest) {
            return size() > 80;
        }
    };
    /**
     * Holds the per-package rule count shown in each row; addPrepared replaces it with an
     * immutable copy.
     */
    private Map<String, Integer> ruleCounts = new HashMap<>();
    private List<String> ordered = Collections.emptyList();
    /**
     * Makes refresh() re-sort names into ordered only after names changed, so typing in the search
     * box does not re-sort every time.
     */
    private boolean orderDirty = true;
    /**
     * While true, names may be incomplete, so setAllEnabled refuses to run and the summary and
     * empty-list texts say the list is loading.
     */
    private boolean loading;

    BajieAppListPage(Activity activity, LocalData data, boolean whitelist,
                     Consumer<String> openRules, Runnable add) {
        // Takes package names from data.executionRules().
        this(activity, data, whitelist, openRules, add, data.executionRules());
    }

    BajieAppListPage(Activity activity, LocalData data, boolean whitelist,
                     Consumer<String> openRules, Runnable add, List<Rule> rules) {
        this(activity, data, whitelist, openRules, add, rules, false);
    }

    /**
     * Builds the header (an add button in whitelist mode, a pull hint otherwise), then the
     * summary, the search box and the rows container, in that child order.
     */
    BajieAppListPage(Activity activity, LocalData data, boolean whitelist,
                     Consumer<String> openRules, Runnable add, List<Rule> rules,
                     boolean loading) {
        super(activity);
        this.loading = loading;
        this.activity = activity;
        this.data = data;
        policy = new SkipAppPolicy(activity);
        this.whitelist = whitelist;
        this.openRules = openRules;
        setOrientation(VERTICAL);
        if (whitelist) {
            Button button = new Button(activity);
            button.setText("＋ 添加白名单应用");
            button.setOnClickListener(v -> add.run());
            addView(button, new LayoutParams(-1, -2));
        } else {
            refreshHint = text("下拉刷新应用列表", 12, 0xff686e69);
            refreshHint.setContentDescription("下拉刷新应用列表");
            addView(refreshHint, new LayoutParams(-1, -2));
        }
        summary = text("", 13, 0xff686e69);
        addView(summary);
        search = new EditText(activity);
        search.setSingleLine();
        search.setTextSize(16);
        search.setHint("搜索应用名称或包名");
        addView(search, new LayoutParams(-1, -2));
        rows = new LinearLayout(activity);
        rows.setOrientation(VERTICAL);
        addView(rows, new LayoutParams(-1, -2));
        // When not loading, names is seeded from rule packages other than the wildcard "*" and
        // from the whitelist and disabled sets; when loading it stays empty until addPrepared
        // fills it.
        if (!loading) {
            // Rule counts come from data.rules(), while the names below come from the rules
            // argument.
            for (Rule rule : data.rules())
                ruleCounts.merge(rule.packageName(), 1, Integer::sum);
            for (Rule rule : rules)
                if (!rule.packageName().equals("*"))
                    names.computeIfAbsent(rule.packageName(), this::label);
            for (String key : List.of("whitelist", "disabled"))
                for (String pack : data.packages(key))
                    names.computeIfAbsent(pack, this::label);
        }
        // Each mode stores its last search under its own key.
        String query = whitelist ? "whitelist_search" : "apps_search";
        // The saved query is set before the listener is attached, so restoring it neither saves it
        // again nor triggers a refresh; the call at the end builds the first list.
        search.setText(data.text(query, ""));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                data.setText(query, s.toString());
                // A changed query starts again at the first batch.
                visibleLimit = BATCH;
                refresh();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        refresh();
    }

    /**
     * Merges installed labels over the current names, so installed labels win on duplicate keys;
     * for example names {a:"A"} and installed {a:"A2", b:"B"} give {a:"A2", b:"B"}. Every package
     * is classified, USER ones are passed to ensureAppDefaults, and the merged map goes to
     * addPrepared.
     */
    void addInstalled(Map<String, String> installed) {
        Map<String, String> all = new HashMap<>(names);
        all.putAll(installed);
        Map<String, SkipAppPolicy.Kind> newKinds = policy.kinds(all.keySet());
        List<String> defaults = new ArrayList<>();
        for (String pack : all.keySet())
            if (newKinds.get(pack) == SkipAppPolicy.Kind.USER)
                defaults.add(pack);
        data.ensureAppDefaults(defaults);
        addPrepared(all, newKinds);
    }

    /**
     * Recounts rules from data.rules() before the full update.
     */
    void addPrepared(Map<String, String> installed,
                     Map<String, SkipAppPolicy.Kind> newKinds) {
        Map<String, Integer> counts = new HashMap<>();
        for (Rule rule : data.rules())
            counts.merge(rule.packageName(), 1, Integer::sum);
        addPrepared(installed, newKinds, counts);
    }

    /**
     * Ends a load: it clears loading, replaces names, kinds and counts outright rather than
     * merging, empties the row cache and marks the order dirty so the next refresh re-sorts.
     */
    void addPrepared(Map<String, String> installed,
                     Map<String, SkipAppPolicy.Kind> newKinds,
                     Map<String, Integer> newRuleCounts) {
        loading = false;
        refreshFinished();
        ruleCounts = Map.copyOf(newRuleCounts);
        names.clear();
        names.putAll(installed);
        kinds.clear();
        kinds.putAll(newKinds);
        rowCache.clear();
        orderDirty = true;
        refresh();
    }

    void pullHint(boolean released) {
        // The hint is null in whitelist mode, and pull feedback is ignored while loading so it
        // does not overwrite the refreshing text.
        if (refreshHint != null && !loading)
            refreshHint.setText(released ? "松开刷新应用列表" : "下拉刷新应用列表");
    }

    void refreshing() {
        loading = true;
        if (refreshHint != null) refreshHint.setText("正在刷新应用列表…");
    }

    /**
     * Keeps the existing names and only ends loading and redraws.
     */
    void refreshFailed() {
        loading = false;
        refreshFinished();
        refresh();
    }

    void refreshFinished() {
        PageExtras.finished(this);
        if (refreshHint != null) refreshHint.setText("下拉刷新应用列表");
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Drops cached rows so that each row's switch and labels are rebuilt from current data.
     */
    void refreshState() {
        rowCache.clear();
        refresh();
    }

    void toggleHideDisabled() {
        rowCache.clear();
        visibleLimit = BATCH;
        // Flips the stored hide-disabled flag, which refresh() reads for each row.
        data.setFlag("hide_disabled_apps",
                !data.flag("hide_disabled_apps", false));
        refresh();
    }

    /**
     * Bulk change for USER-kind packages only. Enabling skips whitelisted packages and passes just
     * the enabled ones to enableAppDefaults. Disabling adds every USER package to the disabled
     * set, including whitelisted ones, and passes an empty list. It is refused while loading
     * because names may be partial.
     */
    void setAllEnabled(boolean enabled) {
        if (loading) {
            Toast.makeText(activity,
                    "应用列表正在加载，请稍后操作", Toast.LENGTH_SHORT).show();
            return;
        }
        Set<String> disabled = data.packages("disabled");
        Set<String> white = data.packages("whitelist");
        List<String> userApps = new ArrayList<>();
        for (String pack : names.keySet()) {
            if (kind(pack) != SkipAppPolicy.Kind.USER) continue;
            if (enabled) {
                if (!white.contains(pack)) {
                    disabled.remove(pack);
                    userApps.add(pack);
                }
            } else disabled.add(pack);
        }
        data.packages("disabled", disabled);
        data.enableAppDefaults(userApps);
        rowCache.clear();
        refresh();
    }

    private void refresh() {
        rows.removeAllViews();
        // The query and each caption are lowercased with Locale.ROOT for a case-insensitive
        // substring match; an empty query matches every row, since contains("") is true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        Set<String> white = data.packages("whitelist");
        Set<String> disabled = data.packages("disabled");
        Map<String, Integer> counts = ruleCounts;
        if (orderDirty) {
            ordered = new ArrayList<>(names.keySet());
            // Orders packages by label using Chinese collation rather than by package name.
            ordered.sort(Comparator.comparing(names::get,
                    Collator.getInstance(Locale.CHINA)));
            orderDirty = false;
        }
        int total = 0;
        int system = 0;
        int shown = 0;
        // total counts rows that pass the mode filter, before the hide and query filters; system
        // counts SYSTEM-kind packages in apps mode; shown counts rows that also pass both filters.
        // Rows past visibleLimit are still counted, so with 95 matches and a limit of 40, 40 rows
        // are built and the button reports 55 left.
        for (String pack : ordered) {
            if (whitelist && !white.contains(pack)) continue;
            SkipAppPolicy.Kind kind = kind(pack);
            if (!whitelist) {
                // Every non-USER kind is skipped in apps mode, but only SYSTEM adds to the system
                // count.
                if (kind != SkipAppPolicy.Kind.USER) {
                    if (kind == SkipAppPolicy.Kind.SYSTEM) system++;
                    continue;
                }
            }
            total++;
            // A row is on only for a USER app that is neither whitelisted nor disabled.
            boolean enabledByDefault = kind == SkipAppPolicy.Kind.USER
                    && !white.contains(pack)
                    && !disabled.contains(pack);
            if (!whitelist && data.flag("hide_disabled_apps", false)
                    && !enabledByDefault) continue;
            String caption = (names.get(pack) + " " + pack).toLowerCase(Locale.ROOT);
            if (!caption.contains(query)) continue;
            shown++;
            // Uses continue rather than break so that shown still counts every match.
            if (shown > visibleLimit) continue;
            // The lookup also marks the entry as recently used; a cached row can be re-added
            // because removeAllViews detached it above.
            LinearLayout cachedRow = rowCache.get(pack);
            if (cachedRow != null) {
                rows.addView(cachedRow, new LayoutParams(-1, -2));
                UiStyle.divider(rows, 48);
                continue;
            }
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            ImageView icon = new ImageView(activity);
            AppIconLoader.get(activity).bind(icon, pack);
            row.addView(icon, new LayoutParams(dp(36), dp(36)));
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(VERTICAL);
            labels.setPadding(dp(10), 0, dp(6), 0);
            row.addView(labels, new LayoutParams(0, -2, 1));
            labels.addView(singleLine(names.get(pack), 18, 0xff202421));
            labels.addView(singleLine(pack, 12, 0xff686e69));
            labels.addView(singleLine(whitelist ? "白名单保护：不执行跳过"
                            : counts.getOrDefault(pack, 0) + " 条专属/订阅规则"
                            + (kind == SkipAppPolicy.Kind.UNAVAILABLE ? " · 未安装或不可见"
                            : (white.contains(pack) ? " · 白名单"
                            : (disabled.contains(pack) ? " · 已暂停" : " · 应用已启用"))),
                    13, 0xff686e69));
            Switch toggle = new Switch(activity);
            toggle.setContentDescription((whitelist ? "白名单 " : "启用应用 ") + pack);
            // Whitelist rows are always on, since only whitelisted packages are listed; app rows
            // reflect enabledByDefault and can be switched only for USER apps.
            toggle.setChecked(whitelist || enabledByDefault);
            toggle.setEnabled(whitelist || kind == SkipAppPolicy.Kind.USER);
            row.addView(toggle, new LayoutParams(dp(52), dp(48)));
            toggle.setOnCheckedChangeListener((button, enabled) -> {
                // Reads the set fresh at toggle time, because other rows may have changed it since
                // this row was built.
                Set<String> values = data.packages(whitelist ? "whitelist" : "disabled");
                if (whitelist) {
                    if (enabled) values.add(pack);
                    else values.remove(pack);
                } else {
                    // Checks again whether the package is a user app; if not, its cached kind is
                    // dropped so kind() reclassifies it, and the redraw puts the switch back
                    // instead of enabling it.
                    if (enabled && !policy.isUser(pack)) {
                        kinds.remove(pack);
                        rowCache.clear();
                        refresh();
                        return;
                    }
                    // A whitelisted app cannot be enabled; the redraw rebuilds the row from stored
                    // data, which turns its switch back off.
                    if (enabled && data.packages("whitelist").contains(pack)) {
                        rowCache.clear();
                        refresh();
                        Toast.makeText(activity, "请先从白名单移除此应用",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (enabled) {
                        values.remove(pack);
                        data.enableAppDefaults(pack);
                    } else values.add(pack);
                }
                // Saves the changed set, then the cache is cleared so every row is redrawn with
                // the new state.
                data.packages(whitelist ? "whitelist" : "disabled", values);
                rowCache.clear();
                refresh();
            });
            if (!whitelist) {
                // Both the label block and the arrow open this package's rules.
                labels.setOnClickListener(v -> openRules.accept(pack));
                labels.setContentDescription("查看应用规则 " + pack);
                TextView arrow = text("›", 26, 0xff686e69);
                arrow.setPadding(dp(8), 0, dp(4), 0);
                arrow.setOnClickListener(v -> openRules.accept(pack));
                row.addView(arrow);
            }
            UiStyle.polish(row);
            rowCache.put(pack, row);
            rows.addView(row, new LayoutParams(-1, -2));
            UiStyle.divider(rows, 48);
        }
        UiStyle.update(summary,
                loading ? "正在读取应用…" : ((whitelist ? "白名单 " : "应用 ") + total + " 个 · 当前显示 "
                        + Math.min(shown, visibleLimit) + " 个"
                        + (whitelist ? "" : "\n默认启用用户应用，系统应用自动屏蔽（"
                        + system + " 个）")));
        // Adds the load-more button only when some matches were left unbuilt; it adds one BATCH
        // each time.
        if (shown > visibleLimit) {
            Button more = new Button(activity);
            more.setText("继续加载（剩余 " + (shown - visibleLimit) + " 个）");
            more.setContentDescription("继续加载应用");
            more.setOnClickListener(v -> {
                visibleLimit += BATCH;
                refresh();
            });
            UiStyle.polish(more);
            rows.addView(more, new LayoutParams(-1, -2));
        }
        if (shown == 0) {
            // Picks the empty text by whether a query is set, then by loading, then by mode.
            rows.addView(text(query.isEmpty()
                    ? (loading ? "正在加载应用列表…"
                    : (whitelist ? "暂无白名单应用" : "暂无应用，可先添加规则")) : "没有匹配的应用", 15, 0xff686e69));
        }
        CompactPages.appRows(this);
    }

    /**
     * Shrinks the margins of the first child (the add button or pull hint) and of the search box,
     * but only when their layout params are LinearLayout params.
     */
    void compactHeader() {
        summary.setPadding(0, dp(4), 0, dp(4));
        for (View view : List.of(getChildAt(0), search)) {
            if (view.getLayoutParams() instanceof LayoutParams params) {
                params.topMargin = dp(4);
                params.bottomMargin = dp(4);
                view.setLayoutParams(params);
            }
        }
    }

    private SkipAppPolicy.Kind kind(String packageName) {
        // Classifies a package on first use and caches the result until the kinds map is cleared
        // or replaced.
        return kinds.computeIfAbsent(packageName, policy::kind);
    }

    private TextView singleLine(String value, int size, int color) {
        TextView text = text(value, size, color);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    /**
     * Falls back to the appName of a matching FactoryRules spec when the package is not installed,
     * and otherwise to the package name itself.
     */
    private String label(String packageName) {
        try {
            return activity.getPackageManager().getApplicationLabel(
                    activity.getPackageManager().getApplicationInfo(packageName, 0))
                    .toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            for (FactoryRules.Spec spec : FactoryRules.all())
                if (spec.packageName().equals(packageName))
                    return spec.appName();
            return packageName;
        }
    }

    private TextView text(String value, int size, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        UiStyle.text(text, size, color);
        text.setPadding(0, dp(1), 0, dp(1));
        return text;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, at density 2.75, dp(36) gives 99.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
