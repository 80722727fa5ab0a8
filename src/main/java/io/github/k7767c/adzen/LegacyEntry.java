package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Legacy Xposed entry, named in assets/xposed_init. In a hooked app it drives one LegacySession per
 * Activity and installs the draw, visibility and alpha gates; in the system process it turns the
 * OTP_COPY broadcast into OtpCopyActivity.
 */
public final class LegacyEntry implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    /** Shared with RulaiHook, so with both entries loaded an Activity still has one session. */
    static final Map<Activity, LegacySession> sessions = new WeakHashMap<>();
    static final RulaiEditorOwner editorOwner = new RulaiEditorOwner();
    /** Activities that started ConfigGrantActivity and wait for its result. */
    private static final Set<Activity> granting = Collections.newSetFromMap(new WeakHashMap<>());
    private static String modulePath;
    private static boolean hooked;

    @Override
    public void initZygote(StartupParam param) {
        modulePath = param.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        if ("android".equals(param.packageName)) {
            otp();
            return;
        }
        // Hooks are installed once per process, never in this app itself.
        if (hooked || SelfProtection.blocked(param.packageName)) return;
        hooked = true;
        NativeCore.module(modulePath);
        ViewStrategies.hostPackage = param.packageName;
        DrawProbe.boot(param.packageName, param.processName);
        hook("activity-resume", Activity.class, "onResume", false, call -> {
            Activity activity = (Activity) call.thisObject;
            DrawProbe.event(8);
            // The grant check configures ViewStrategies, which the Alipay tab hooks wait for.
            DrawProbe.event(ConfigBridge.ensure(activity) ? 9 : 10);
            AlipayTabs.hookTabMethods(activity.getClassLoader());
            // Posted so the session starts after the original onResume finishes.
            activity.getWindow().getDecorView().post(() -> {
                LegacySession session = sessions.get(activity);
                if (session == null) sessions.put(activity, session = new LegacySession(activity, editorOwner));
                session.start();
            });
        });
        hook("activity-focus", Activity.class, "onWindowFocusChanged", false, call -> {
            LegacySession session = sessions.get(call.thisObject);
            if (Boolean.TRUE.equals(call.args[0]) && session != null && session.running) session.claimEditor();
        });
        hook("activity-pause", Activity.class, "onPause", true, call -> {
            LegacySession session = sessions.get(call.thisObject);
            if (session == null) return;
            NativeDrawGate.pause(session);
            session.pause();
        });
        hook("activity-destroy", Activity.class, "onDestroy", true, call -> {
            LegacySession session = sessions.remove(call.thisObject);
            if (session != null) session.close();
        });
        hook("config-result", Activity.class, "dispatchActivityResult", false, call -> {
            Activity activity = (Activity) call.thisObject;
            if (Integer.valueOf(0x7276).equals(call.args[1]) && granting.remove(activity)) ConfigBridge.ensure(activity);
        });
        try {
            hook("public-draw", View.class.getMethod("draw", Canvas.class), call -> {
                if (NativeDrawGate.shouldSkip((View) call.thisObject)) {
                    DrawProbe.event(4);
                    call.setResult(null);
                }
            });
            hook("child-draw", ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class), call -> {
                if (NativeDrawGate.shouldSkip((View) call.args[1])) {
                    DrawProbe.event(2);
                    call.setResult(false);
                }
            });
        } catch (NoSuchMethodException error) {
            DrawProbe.hook("draw", error);
        }
        hook("visibility", View.class, "setVisibility", true, call -> {
            call.args[0] = NativeDrawGate.visibilityRequest((View) call.thisObject, (Integer) call.args[0]);
        });
        hook("alpha", View.class, "setAlpha", true, call -> {
            call.args[0] = NativeVisualGate.alphaRequest((View) call.thisObject, (Float) call.args[0], false);
        });
        hook("transition-alpha", View.class, "setTransitionAlpha", true, call -> {
            call.args[0] = NativeVisualGate.alphaRequest((View) call.thisObject, (Float) call.args[0], true);
        });
        try {
            hook("render-alpha", Class.forName("android.graphics.RenderNode"), "setAlpha", true, call -> {
                call.args[0] = NativeVisualGate.renderRequest(call.thisObject, (Float) call.args[0]);
            });
        } catch (ClassNotFoundException error) {
            DrawProbe.hook("render-alpha", error);
        }
    }

    /** Called by ConfigBridge just before it starts ConfigGrantActivity for result 0x7276. */
    public static void prepareResult(Activity activity) {
        granting.add(activity);
    }

    /** The rules query gave no cursor and no earlier one was cached. */
    static void missing() {
        DrawProbe.event(10);
        ConfigBridge.log("rules unavailable: provider gave no cursor");
    }

    static void state(LegacySession session) {
        DrawProbe.state(session);
    }

    /** In the system process: OtpSupport's broadcast opens OtpCopyActivity while OTP copy is on. */
    private static void otp() {
        try {
            Context system = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            system.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String code = intent.getStringExtra("code");
                    if (code == null || !otpEnabled(context)) return;
                    context.startActivity(new Intent().setClassName(SelfProtection.SELF, OtpCopyActivity.class.getName())
                            .putExtra("code", code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, new IntentFilter("io.github.k7767c.adzen.OTP_COPY"), Context.RECEIVER_EXPORTED);
        } catch (ReflectiveOperationException | RuntimeException error) {
            XposedBridge.log(error);
        }
    }

    private static boolean otpEnabled(Context context) {
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://io.github.example.adzen.otp"), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (RuntimeException error) {
            return false;
        }
    }

    private interface Step {
        void run(XC_MethodHook.MethodHookParam call) throws Throwable;
    }

    private static void hook(String name, Class<?> type, String method, boolean before, Step step) {
        try {
            DrawProbe.hook(name, XposedBridge.hookAllMethods(type, method, callback(before, step)).isEmpty()
                    ? new NoSuchMethodException(method) : null);
        } catch (Throwable error) {
            DrawProbe.hook(name, error);
        }
    }

    private static void hook(String name, Member method, Step step) {
        try {
            XposedBridge.hookMethod(method, callback(true, step));
            DrawProbe.hook(name, null);
        } catch (Throwable error) {
            DrawProbe.hook(name, error);
        }
    }

    private static XC_MethodHook callback(boolean before, Step step) {
        return new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam call) throws Throwable {
                if (before) step.run(call);
            }

            @Override
            protected void afterHookedMethod(MethodHookParam call) throws Throwable {
                if (!before) step.run(call);
            }
        };
    }
}
