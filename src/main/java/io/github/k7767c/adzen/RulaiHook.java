/*
 * Hooks Activity lifecycle methods, Dialog.show and WindowManagerImpl's view add and remove calls
 * in each loaded package except this app's own and "android". On resume it creates or reuses a
 * LegacySession for the Activity and starts it. Gaining focus makes a running session claim the
 * editor, pause pauses it, and destroy removes and closes it. Dialog windows go to
 * RulaiWindowCapture, and any window added or removed other than the tool window makes every
 * session raise. sessions and editorOwner are the maps shared with LegacyEntry.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class RulaiHook extends XposedModule {
    // Shared with LegacyEntry, so with both entries loaded an Activity still has one session.
    private final Map<Activity, LegacySession> sessions = LegacyEntry.sessions;
    private final RulaiEditorOwner editorOwner = LegacyEntry.editorOwner;
    /**
     * The hooks target framework classes shared by the process, so they are installed only for the
     * first eligible package this instance sees.
     */
    private boolean hooked;

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (hooked || param.getPackageName().equals("io.github.example.adzen") || param.getPackageName().equals("android")) return;
        hooked = true;
        try {
            Method resume = Activity.class.getDeclaredMethod("onResume");
            hook(resume).intercept(chain -> {
                // The original onResume runs first; session work is posted to the decor view so it
                // runs after the resume pass on the main thread.
                Object result = chain.proceed();
                Activity activity = (Activity) chain.getThisObject();
                activity.getWindow().getDecorView().post(() -> {
                    LegacySession session = sessions.get(activity);
                    if (session == null) {
                        session = new LegacySession(activity, editorOwner);
                        sessions.put(activity, session);
                    }
                    session.start();
                });
                return result;
            });
            Method focus = Activity.class.getDeclaredMethod("onWindowFocusChanged", boolean.class);
            hook(focus).intercept(chain -> {
                Object result = chain.proceed();
                LegacySession session = sessions.get(chain.getThisObject());
                // Only a gain of focus (argument true) on a running session claims the editor, so
                // a paused activity never takes ownership.
                if (Boolean.TRUE.equals(chain.getArg(0)) && session != null && session.running) session.claimEditor();
                return result;
            });
            Method pause = Activity.class.getDeclaredMethod("onPause");
            hook(pause).intercept(chain -> {
                Activity activity = (Activity) chain.getThisObject();
                LegacySession session = sessions.get(activity);
                // The session is paused before the original onPause runs.
                if (session != null) session.pause();
                return chain.proceed();
            });
            Method destroy = Activity.class.getDeclaredMethod("onDestroy");
            hook(destroy).intercept(chain -> {
                // The session leaves the map before destruction, so the window hooks no longer
                // raise it.
                LegacySession session = sessions.remove(chain.getThisObject());
                if (session != null) session.close();
                return chain.proceed();
            });
        } catch (ReflectiveOperationException | RuntimeException error) {
            // A failure here is logged, and the dialog and window hooks below are still tried.
            log(Log.WARN, "XiYouF4", "无法挂接 Activity 生命周期", error);
        }
        try {
            Method show = Dialog.class.getDeclaredMethod("show");
            hook(show).intercept(chain -> {
                Object result = chain.proceed();
                // The window is registered after show, once the dialog's view has been added.
                RulaiWindowCapture.register(((Dialog) chain.getThisObject()).getWindow());
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
        try {
            Class<?> manager = Class.forName("android.view.WindowManagerImpl");
            // WindowManagerImpl is reached by name because it isn't public API; its public addView
            // is hooked directly.
            Method add = manager.getMethod("addView", View.class, ViewGroup.LayoutParams.class);
            hook(add).intercept(chain -> {
                Object result = chain.proceed();
                View view = (View) chain.getArg(0);
                // The tool window's own view is skipped, so raising it can't trigger another
                // raise; the copy of the values lets raise change the map while iterating.
                if (!"io.github.example.adzen.rulai.tool-window".equals(view.getTag())) view.post(() -> { for (LegacySession session : new ArrayList<>(sessions.values())) session.raise(); });
                return result;
            });
            for (String name : new String[]{"removeView", "removeViewImmediate"}) {
                Method remove = manager.getMethod(name, View.class);
                hook(remove).intercept(chain -> {
                    // The view is read before proceed so its tag can be checked after removal;
                    // each raise is posted to that session's main handler.
                    View view = (View) chain.getArg(0);
                    Object result = chain.proceed();
                    if (!"io.github.example.adzen.rulai.tool-window".equals(view.getTag())) {
                        for (LegacySession session : new ArrayList<>(sessions.values())) session.main.post(session::raise);
                    }
                    return result;
                });
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /**
     * Per-activity state whose running flag is set by start and cleared by pause and close.
     */
    private static final class Session {
        private final Activity activity;
        private final Handler main;
        private final RulaiEditorOwner editorOwner;
        private boolean running;

        Session(Activity activity, RulaiEditorOwner editorOwner) {
            this.activity = activity;
            // The handler comes from the decor view.
            this.main = activity.getWindow().getDecorView().getHandler();
            this.editorOwner = editorOwner;
        }

        void start() {
            running = true;
        }

        void raise() {
        }

        void claimEditor() {
        }

        void pause() {
            running = false;
        }

        void close() {
            running = false;
        }
    }
}
