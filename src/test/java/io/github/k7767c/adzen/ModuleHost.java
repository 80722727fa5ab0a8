package io.github.k7767c.adzen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.os.Looper;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.libxposed.api.XposedModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The framework's part, for tests: loads the module through its entry files into a target app,
 * with RulaiProvider as the module app's provider, and runs the recorded hooks around the target
 * Activity's lifecycle.
 */
final class ModuleHost {
    static final String TARGET = "com.example.target";
    private static boolean loaded;

    /** Installs the target app (the provider serves only its caller's package) and loads both entries once per process. */
    static void load() throws Throwable {
        Pages.installApp(TARGET, 10123, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(Binder.getCallingUid(), TARGET);
        Robolectric.setupContentProvider(RulaiProvider.class, "io.github.example.adzen.rulai");
        if (loaded) return;
        loaded = true;
        ClassLoader loader = ModuleHost.class.getClassLoader();
        Object legacy = loader.loadClass(read(RuntimeEnvironment.getApplication().getAssets().open("xposed_init"))).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = RuntimeEnvironment.getApplication().getPackageCodePath();
        ((IXposedHookZygoteInit) legacy).initZygote(startup);
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = param.processName = TARGET;
        param.classLoader = loader;
        ((IXposedHookLoadPackage) legacy).handleLoadPackage(param);
        XposedModule modern = (XposedModule) loader.loadClass(read(loader.getResourceAsStream("META-INF/xposed/java_init.list"))).getDeclaredConstructor().newInstance();
        modern.onPackageReady(() -> TARGET);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type) throws Throwable {
        ActivityController<T> controller = Robolectric.buildActivity(type).create().start().postCreate(null);
        around(controller.get(), "onResume", controller::resume);
        controller.visible();
        return controller;
    }

    static void finish(ActivityController<?> controller) throws Throwable {
        around(controller.get(), "onPause", controller::pause);
        around(controller.get(), "onDestroy", () -> controller.stop().destroy());
    }

    /** Runs both frameworks' hooks for an Activity method around the real call. */
    static void around(Activity activity, String name, Runnable real) throws Throwable {
        Method method = Activity.class.getDeclaredMethod(name);
        XposedModule.call(method, activity, new Object[0], () -> XposedBridge.call(method, activity, new Object[0], () -> {
            real.run();
            return null;
        }));
    }

    /** Lets the module's reads (a worker thread, then the main thread, and its 1.5 s poll) run until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
            if (round % 20 == 19) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        return condition.getAsBoolean();
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
