/*
 * Keeps track of which app packages the LSPosed framework has in this module's scope, and asks it
 * to add more. connect registers one process-wide listener that wraps the bound XposedService as a
 * Backend in a static field and clears that field when the same service dies. Instances read the
 * backend through a supplier on each call. addAll checks the packages on the calling thread, then
 * on the worker compares them with the live scope and requests only the missing ones, writing the
 * union back through data.packages. Every outcome goes through report, which stores it as the
 * status text summary returns and posts it to the callback on the main thread.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class RulaiScope {
    /**
     * Reported before the framework prompt appears, so one addAll call can deliver this and then
     * the final outcome to the same callback.
     */
    static final String REQUESTING = "正在申请作用域，请查看通知栏";

    /**
     * Guards connect so the service listener is registered at most once per process, however many
     * times connect runs.
     */
    private static final AtomicBoolean registered = new AtomicBoolean();
    /**
     * Written from the service bind and death callbacks and read from worker threads, hence
     * volatile; null means no framework is bound.
     */
    private static volatile Backend framework;
    private final LocalData data;
    private final Executor worker;
    /**
     * The two-argument constructor reads the static field on every get, so a later bind or death
     * is seen without rebuilding this object.
     */
    private final Supplier<Backend> connection;
    private final Handler main = new Handler(Looper.getMainLooper());

    RulaiScope(Context context, Executor worker, Supplier<Backend> framework) {
        // Holding the application context keeps no Activity alive through this object.
        data = new LocalData(context.getApplicationContext());
        this.worker = worker;
        connection = framework;
    }

    RulaiScope(Context context, Executor worker) {
        this(context, worker, () -> RulaiScope.framework);
    }

    static void connect() {
        if (!registered.compareAndSet(false, true)) {
            return;
        }
        XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
            // Remembers which service the current backend wraps, so the death of an older service
            // cannot clear a backend built for a newer one.
            private XposedService bound;

            @Override
            public void onServiceBind(XposedService service) {
                bound = service;
                framework = new Backend() {
                    @Override
                    public List<String> scope() {
                        return service.getScope();
                    }

                    @Override
                    public void request(List<String> packages, Result result) {
                        service.requestScope(packages, new XposedService.OnScopeEventListener() {
                            @Override
                            public void onScopeRequestApproved(List<String> approved) {
                                result.approved(approved);
                            }

                            @Override
                            public void onScopeRequestFailed(String message) {
                                result.failed(message);
                            }
                        });
                    }
                };
            }

            @Override
            public void onServiceDied(XposedService service) {
                if (bound == service) {
                    framework = null;
                    bound = null;
                }
            }
        });
    }

    /**
     * Returns the last message stored by report, or the default text before anything was reported.
     */
    String summary() {
        return data.text("rulai_scope_status", "选择需要屏蔽生效的应用，由 LSPosed 确认添加。");
    }

    /**
     * Prefers the live framework scope, drops any null entry and passes the fresh set to
     * data.packages; if no backend is bound or scope() throws, the one-argument read of
     * rulai_scope is the answer.
     */
    Set<String> selectedPackages() {
        Backend current = connection.get();
        if (current != null) {
            try {
                Set<String> result = new HashSet<>(current.scope());
                result.remove(null);
                data.packages("rulai_scope", result);
                return result;
            } catch (RuntimeException ignored) {
                return data.packages("rulai_scope");
            }
        }
        return data.packages("rulai_scope");
    }

    void add(String packageName, Consumer<String> callback) {
        addAll(Collections.singletonList(packageName), callback);
    }

    void addAll(Collection<String> packages, Consumer<String> callback) {
        ConfigBridge.selected(this, packages);
        Collection<String> safePackages = SelfProtection.packages(packages);
        // Null, empty, or more than 2000 packages all end in the same invalid-selection report
        // without touching the worker.
        if (safePackages == null || safePackages.isEmpty() || safePackages.size() > 2000) {
            report("请选择有效应用", callback);
            return;
        }

        LinkedHashSet<String> validated = new LinkedHashSet<>();
        for (String item : safePackages) {
            // Needs at least two dot-separated parts, each starting with a letter: "com.example"
            // passes, "app" and "1a.b" fail. One bad entry rejects the whole batch.
            if (item == null || !item.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
                report("请选择有效应用", callback);
                return;
            }
            validated.add(item);
        }
        // Framework calls run on the worker; report posts back to the main thread, so callbacks
        // never run on the worker.
        worker.execute(() -> {
            Backend backend = connection.get();
            if (backend == null) {
                report("已保存应用选择并同步配置访问权。请在 LSPosed 中确认作用域，再重启目标应用。", callback);
                return;
            }
            try {
                // The scope is re-read here, not taken from selectedPackages, so packages added
                // since then are not requested again.
                Set<String> existing = new HashSet<>(backend.scope());
                existing.remove(null);
                data.packages("rulai_scope", existing);
                List<String> requested = new ArrayList<>();
                for (String item : validated) {
                    if (!existing.contains(item)) requested.add(item);
                }
                if (requested.isEmpty()) {
                    report(validated.size() == 1
                            ? "该应用已在作用域中：" + validated.iterator().next()
                            : "所选应用均已在作用域中", callback);
                    return;
                }
                report(REQUESTING, callback);
                // List.copyOf cannot fail on nulls here because validated holds none; requested
                // stays captured for the approval check.
                backend.request(List.copyOf(requested), new Result() {
                    @Override
                    public void approved(List<String> approved) {
                        Set<String> granted = new HashSet<>();
                        if (approved != null) {
                            for (String item : approved) {
                                // Only names that were asked for count as granted, so extra names
                                // in the approval list never reach the stored set.
                                if (requested.contains(item)) granted.add(item);
                            }
                        }
                        // The read, merge and write of the stored set happen under the class lock,
                        // so two approvals landing together do not drop each other's packages.
                        synchronized (RulaiScope.class) {
                            Set<String> updated = data.packages("rulai_scope");
                            updated.addAll(existing);
                            updated.addAll(granted);
                            data.packages("rulai_scope", updated);
                        }
                        if (requested.size() == 1) {
                            String item = requested.get(0);
                            report((granted.contains(item)
                                    ? "作用域已批准：" + item + "。请重新启动目标应用进程后使用屏蔽，无需重启手机。"
                                    : "框架未批准该应用：" + item), callback);
                            return;
                        }
                        // For example, 3 requested and 2 granted gives "作用域已批准 2 / 3 个应用，未批准 1 个"
                        // followed by the restart hint.
                        report("作用域已批准 " + granted.size() + " / " + requested.size()
                                + " 个应用" + (granted.size() < requested.size()
                                ? "，未批准 " + (requested.size() - granted.size()) + " 个" : "")
                                + "。请重新启动已批准的目标应用进程，无需重启手机。", callback);
                    }

                    @Override
                    public void failed(String message) {
                        report("作用域申请未获批准：" + (message == null ? "请在 LSPosed 中核对" : message),
                                callback);
                    }
                });
            } catch (RuntimeException e) {
                // Covers a throw from scope() or request(); a null exception message falls back to
                // the text asking to check the LSPosed connection.
                report("作用域申请失败：" + (e.getMessage() == null ? "请检查 LSPosed 连接" : e.getMessage()),
                        callback);
            }
        });
    }

    /**
     * The status is stored before the post, so summary already returns it when the callback runs.
     */
    private void report(String message, Consumer<String> callback) {
        data.setText("rulai_scope_status", message);
        main.post(() -> callback.accept(message));
    }

    interface Backend {
        List<String> scope();
        void request(List<String> packages, Result result);
    }

    interface Result {
        void approved(List<String> approved);
        void failed(String message);
    }
}
