/*
 * Applies saved and staged view rules to one activity's windows and drives an in-app editor for
 * picking views. start registers a layout listener, a content observer and a polling runnable, and
 * each of them leads to readRules. readRules queries the provider on a single background thread
 * and posts the result back to the main handler, where fields are updated. apply merges saved
 * rules with staged previews and hands them to the blocker for every collected window root. Editor
 * actions go through request, which calls the provider off the main thread and reports back on the
 * main thread.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inspector.WindowInspector;
import android.widget.Toast;

import io.github.k7767c.adzen.engine.NativeRule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rule session for one activity; the selection editor is shared through RulaiEditorOwner. */
final class LegacySession {
    /**
     * Held weakly so the session does not keep a destroyed activity alive; every method returns
     * early once it is cleared.
     */
    private final WeakReference<Activity> activity;
    private final RulaiEditorOwner editorOwner;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread serializes queries and calls, so provider work runs in submission order
     * and never blocks process exit.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "rulai-rules");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Result of the last read, replaced as a whole and never mutated.
     */
    private List<NativeRule> rules = Collections.emptyList();
    private final NativeViewBlocker blocker = new NativeViewBlocker();
    /**
     * Key is viewPath|className|text or viewPath|className|visibility, so each view keeps at most
     * one text preview and one visibility preview; insertion order fixes apply and save order.
     */
    private final Map<String, NativeRule> staged = new LinkedHashMap<>();
    /**
     * Keyed by rule id rather than by the staged key; preview removes the entry of any rule it
     * replaces.
     */
    private final Map<String, String> stagedThumbnails = new HashMap<>();
    private RulaiFloatingPanel panel;
    boolean running;
    /**
     * feed comes from the options row and allows reapplying on layout; dismissed records that the
     * user closed the panel.
     */
    private boolean closed, feed = true, editor, dismissed;
    /**
     * loading and reloadPending coalesce reads; committedPreview marks a saved batch waiting for
     * the next read.
     */
    private boolean firstRead, loading, reloadPending, committedPreview;
    /**
     * Uptime of the last apply, used to throttle the layout listener.
     */
    private long applied;

    LegacySession(Activity activity, RulaiEditorOwner editorOwner) {
        this.activity = new WeakReference<>(activity);
        this.editorOwner = editorOwner;
    }

    void start() {
        if (closed) return;
        // Called before the running check so an already running session still retakes the editor.
        claimEditor();
        if (running) return;
        Activity current = activity.get();
        if (current == null) return;
        running = true;
        firstRead = true;
        dismissed = false;
        current.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(layout);
        OverlayTweaks.guard(this);
        try {
            // A failed registration is ignored; the 1.5 s polling still picks up changes.
            current.getContentResolver().registerContentObserver(
                    RulaiProvider.BASE, true, observer);
        } catch (RuntimeException ignored) {}
        // Posted rather than called, so the first read starts after start returns.
        main.post(refresh);
    }

    /** Takes editor ownership and updates the toolbar while running. */
    void claimEditor() {
        // Passes releaseEditor to the owner together with this session.
        editorOwner.claim(this, this::releaseEditor);
        if (running) toolbar();
    }

    /**
     * Drops previews and the panel, then reapplies so only saved rules stay in effect.
     */
    private void releaseEditor() {
        staged.clear();
        stagedThumbnails.clear();
        if (panel != null) panel.destroy();
        panel = null;
        apply();
    }

    /**
     * Undoes start; the final apply runs after staging is cleared, leaving saved rules only.
     */
    void pause() {
        editorOwner.forget(this);
        running = false;
        main.removeCallbacks(refresh);
        Activity current = activity.get();
        if (current != null) {
            current.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(layout);
            try { current.getContentResolver().unregisterContentObserver(observer); }
            catch (RuntimeException ignored) {}
        }
        staged.clear();
        stagedThumbnails.clear();
        if (panel != null) panel.destroy();
        panel = null;
        apply();
    }

    /**
     * Bound to the main handler, so onChange runs on the main thread like every other readRules
     * caller.
     */
    private final ContentObserver observer = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) {
            if (running) readRules();
        }
    };
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Guards a run already dequeued when pause removed the callbacks; otherwise it
            // reschedules itself every 1500 ms.
            if (!running) return;
            readRules();
            main.postDelayed(this, 1500);
        }
    };
    private final ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
        // Example: after an apply at 700 ms, layouts at 1000 ms are skipped (300 < 400), one at
        // 1200 ms reapplies.
        if (running && feed && SystemClock.uptimeMillis() - applied > 400) {
            apply();
            if (panel != null) panel.refresh();
        }
    };

    /**
     * Returns "" when the cursor lacks the column, so rules are still built without activity, path
     * or class data.
     */
    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return index >= 0 ? cursor.getString(index) : "";
    }

    private void readRules() {
        if (!running || closed) return;
        // Only one query runs at a time; any number of calls during it collapse into a single
        // follow-up read.
        if (loading) {
            reloadPending = true;
            return;
        }
        Activity current = activity.get();
        if (current == null) return;
        loading = true;
        reader.execute(() -> {
            List<NativeRule> loaded = new ArrayList<>();
            boolean editorReady = false;
            boolean feedEnabled = true;
            // The options row has "@options" in column 0 and carries the editor flag in column 3
            // and the feed flag in column 6; other rows map columns to a rule.
            try (Cursor cursor = ConfigBridge.query(current.getContentResolver(),
                    RulaiProvider.BASE.buildUpon().appendPath(current.getPackageName()).build(),
                    null, null, null, null)) {
                if (cursor != null) while (cursor.moveToNext()) {
                    if ("@options".equals(cursor.getString(0))) {
                        editorReady = cursor.getInt(3) == 1;
                        feedEnabled = cursor.getInt(6) == 1;
                        continue;
                    }
                    loaded.add(new NativeRule(cursor.getString(0), current.getPackageName(),
                            cursor.getString(1), cursor.getString(2), cursor.getString(4),
                            cursor.getString(5), column(cursor, "activity"),
                            column(cursor, "path"), column(cursor, "class")));
                }
                else LegacyEntry.missing();
            } catch (RuntimeException ignored) {
                // Any failure yields no rules and the editor off, which removes the panel on the
                // main thread.
                loaded.clear();
                editorReady = false;
            }
            boolean loadedEditor = editorReady;
            boolean loadedFeed = feedEnabled;
            main.post(() -> {
                loading = false;
                // loading is cleared before this check so a session stopped mid-read can read
                // again after restart.
                if (!running || closed) return;
                boolean changed = firstRead || !rules.equals(loaded)
                        || feed != loadedFeed || editor != loadedEditor
                        || committedPreview;
                // The editor flag turning on again clears dismissed, so the panel can reappear
                // after exit.
                boolean openedEditor = !editor && loadedEditor;
                rules = loaded;
                editor = loadedEditor;
                feed = loadedFeed;
                firstRead = false;
                if (openedEditor) dismissed = false;
                OverlayTweaks.loaded(this);
                LegacyEntry.state(this);
                // After a committed save the staged rules now arrive as saved rules, so staging is
                // dropped; turning the editor off drops it too.
                if (committedPreview || !editor) {
                    staged.clear();
                    stagedThumbnails.clear();
                    committedPreview = false;
                    if (panel != null) panel.setBusy(false);
                }
                // With feed on, every read reapplies even when nothing changed.
                if (changed || feed) apply();
                toolbar();
                if (reloadPending) {
                    reloadPending = false;
                    readRules();
                }
            });
        });
    }

    /**
     * The decor view comes first, then other global windows that are shown or hidden by the
     * blocker, skipping windows tagged as the tool window and the panel's own; if the window list
     * throws, only the decor remains.
     */
    private List<View> roots() {
        Activity current = activity.get();
        if (current == null) return Collections.emptyList();
        List<View> result = new ArrayList<>();
        View decor = current.getWindow().getDecorView();
        result.add(decor);
        try {
            for (View root : WindowInspector.getGlobalWindowViews()) {
                if (root != decor && (root.isShown() || blocker.popupHidden(root))
                        && !"io.github.example.adzen.rulai.tool-window".equals(root.getTag())
                        && (panel == null || !panel.owns(root))) result.add(root);
            }
        } catch (RuntimeException ignored) {}
        return result;
    }

    /**
     * Excludes views in the tool window or panel and views the blocker cannot transform.
     */
    private boolean allowed(View view) {
        return !"io.github.example.adzen.rulai.tool-window".equals(view.getRootView().getTag())
                && NativeViewBlocker.canTransform(view)
                && (panel == null || !panel.owns(view.getRootView()));
    }

    private void apply() {
        Activity current = activity.get();
        if (current == null) return;
        // Stamped before applying so layouts triggered by the changes themselves fall inside the
        // 400 ms window.
        applied = SystemClock.uptimeMillis();
        List<NativeRule> active = new ArrayList<>(rules);
        // Staged previews come after saved rules in the list passed to the blocker.
        active.addAll(staged.values());
        blocker.apply(views(), active, this::allowed, current.getClass().getName(),
                current.getWindow().getDecorView());
    }

    private List<View> scan(boolean topOnly) {
        Activity current = activity.get();
        if (current == null) return Collections.emptyList();
        View decor = current.getWindow().getDecorView();
        List<View> result = new ArrayList<>();
        List<View> roots = roots();
        // The last root counts as the top window only when there is more than one root.
        View top = roots.size() > 1 ? roots.get(roots.size() - 1) : null;
        for (View view : views()) if (view.getParent() instanceof ViewGroup
                && allowed(view) && !RulaiPopupTarget.systemChrome(view)
                && (!topOnly || (top != null
                ? view.getRootView() != decor && view.getRootView() == top
                : RulaiPopupTarget.embedded(view, decor) != null))) {
            result.add(view);
        }
        return result;
    }

    private void preview(View view, String mode, String replacement) {
        Activity current = activity.get();
        if (current == null || !allowed(view)) return;
        try {
            // Preview rules get a random id and empty text; the view is located by resource name,
            // path and class.
            NativeRule rule = new NativeRule(UUID.randomUUID().toString(),
                    current.getPackageName(), "", NativeViewBlocker.resourceName(view),
                    mode, replacement, current.getClass().getName(),
                    NativeViewBlocker.path(view), view.getClass().getName());
            String thumbnail = RulaiThumbnail.capture(current, view);
            // Example: path 0/2/1, a TextView and mode text give key
            // 0/2/1|android.widget.TextView|text; a second text preview replaces the first and its
            // thumbnail, a hide preview uses the visibility key and coexists.
            NativeRule replaced = staged.put(rule.viewPath() + '|'
                    + rule.className() + '|'
                    + (mode.equals("text") ? "text" : "visibility"),
                    rule);
            if (replaced != null) stagedThumbnails.remove(replaced.id());
            stagedThumbnails.put(rule.id(), thumbnail);
            apply();
            if (panel != null) panel.refresh();
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    void raise() {
        if (running && panel != null) {
            panel.ensureTopWindow(true);
            panel.refresh();
        }
    }

    /**
     * A panel exists only while this session owns the editor, the editor flag is on and the user
     * has not dismissed it.
     */
    private void toolbar() {
        Activity current = activity.get();
        if (current == null) return;
        if (!editorOwner.owns(this) || !editor || dismissed) {
            if (panel != null) panel.destroy();
            panel = null;
            return;
        }
        if (panel == null) {
            panel = new RulaiFloatingPanel(current, new RulaiFloatingPanel.Actions() {
                @Override public List<View> scan(boolean topOnly) {
                    return LegacySession.this.scan(topOnly);
                }
                @Override public void preview(View view, String mode, String text) {
                    LegacySession.this.preview(view, mode, text);
                }
                @Override public void save() {
                    savePreview();
                }
                @Override public void saveSkip(Bundle payload) {
                    // The confirmation toast adds a note that depends on the payload's enabled
                    // flag.
                    request("saveSkipRule", payload, result -> toast("已保存到自动跳过 → 当前应用 → 专属规则"
                            + (payload.getBoolean("enabled") ? "；白名单和暂停状态保持不变" : "，规则暂未启用")));
                }
                @Override public void cancelPreview() {
                    clearPreview();
                }
                @Override public void records() {
                    request("list", null, result -> {
                        if (panel != null) try {
                            // A missing rules entry parses as an empty array.
                            panel.showRecords(new JSONArray(result.getString("rules", "[]")));
                        } catch (JSONException invalid) {
                            toast("记录格式无效");
                        }
                    });
                }
                @Override public void recordAction(String id, boolean delete, boolean enable) {
                    Bundle payload = new Bundle();
                    payload.putString("id", id);
                    payload.putBoolean("enabled", enable);
                    // Either action rereads rules afterwards so applied views match the provider.
                    request(delete ? "delete" : "toggle", payload, result -> readRules());
                }
                @Override public void exit() {
                    // dismissed stays set until the editor flag turns on again or start runs.
                    dismissed = true;
                    staged.clear();
                    stagedThumbnails.clear();
                    if (panel != null) panel.destroy();
                    panel = null;
                    apply();
                }
                @Override public int pendingCount() {
                    return staged.size();
                }
            });
            panel.show();
        } else {
            panel.ensureTopWindow();
            panel.refresh();
        }
    }

    private void clearPreview() {
        staged.clear();
        stagedThumbnails.clear();
        apply();
        if (panel != null) panel.refresh();
    }

    private void savePreview() {
        // Shows a toast and sends nothing when no view has been staged.
        if (staged.isEmpty()) {
            toast("请先选择并更改控件");
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (NativeRule rule : staged.values()) array.put(new JSONObject()
                    .put("id", rule.id()).put("package", rule.packageName())
                    .put("text", rule.text()).put("viewId", rule.viewId())
                    .put("mode", rule.mode())
                    .put("replacement", rule.replacement())
                    .put("activity", rule.activityName())
                    .put("path", rule.viewPath())
                    .put("class", rule.className())
                    .put("thumbnail", stagedThumbnails.getOrDefault(rule.id(), "")));
            Bundle payload = new Bundle();
            payload.putString("rules", array.toString());
            request("saveBatch", payload, result -> {
                // The panel stays busy until the next read sees committedPreview, clears staging
                // and calls setBusy(false).
                committedPreview = true;
                if (panel != null) panel.setBusy(true);
                readRules();
                toast("已保存，当前应用即时生效");
            });
        } catch (JSONException invalid) {
            toast("无法生成控件记录");
        }
    }

    /**
     * Does nothing while stopped; otherwise marks the panel busy, calls the provider on the reader
     * thread and reports on the main thread.
     */
    private void request(String action, Bundle payload, Consumer<Bundle> done) {
        Activity current = activity.get();
        if (current == null || !running || closed) return;
        if (panel != null) panel.setBusy(true);
        reader.execute(() -> {
            Bundle result = null;
            String failure = null;
            try {
                result = ConfigBridge.call(current.getContentResolver(), RulaiProvider.BASE,
                        action, current.getPackageName(), payload);
                // A null reply counts as a failure so done always receives a non-null bundle.
                if (result == null) throw new IllegalStateException("模块未返回编辑结果");
            } catch (RuntimeException error) {
                failure = error.getMessage() == null ? "编辑失败，请确认屏蔽工具已开启"
                        : error.getMessage();
            }
            String message = failure;
            Bundle resolved = result;
            main.post(() -> {
                // A result arriving after pause or close is dropped without calling done.
                if (!running || closed) return;
                if (panel != null) panel.setBusy(false);
                if (message != null) {
                    // A failed batch save discards the staged previews and restores the saved-rule
                    // state.
                    if (action.equals("saveBatch")) {
                        staged.clear();
                        stagedThumbnails.clear();
                        apply();
                        if (panel != null) panel.refresh();
                    }
                    toast(message);
                    return;
                }
                done.accept(resolved);
            });
        });
    }

    private void toast(String text) {
        Activity current = activity.get();
        if (current != null) Toast.makeText(current, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * pause runs first so listeners and panel are gone before closed is set; shutdownNow discards
     * queued work, and posted results return early on closed.
     */
    void close() {
        pause();
        closed = true;
        reader.shutdownNow();
        blocker.restore();
    }
    /**
     * Roots are collected fresh on each call, so new popups are picked up.
     */
    private List<View> views() { return OverlayTweaks.views(roots()); }
}
