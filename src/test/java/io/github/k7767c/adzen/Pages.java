package io.github.k7767c.adzen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** What the UI tests share: starting HomeActivity, finding and clicking its views, dialogs, menus, waiting, the stand-in servers. */
final class Pages {
    private Pages() {
    }

    /** Starts HomeActivity from the launcher's intent, with extras if given, and runs what it posted. */
    static ActivityController<HomeActivity> startHome(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launch.putExtras(extras);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        idle();
        return controller;
    }

    /** Whether the first-start hint of the 1-pixel keep-alive (a dialog over the pages) counts as shown. */
    static void markPixelHintShown(boolean shown) {
        RuntimeEnvironment.getApplication().getSharedPreferences("independent_v1", 0).edit()
                .putBoolean("pixel_default_hint_shown", shown).commit();
    }

    static void installApp(String packageName, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's worker threads have brought the state about. */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits for a toast after the first shown ones and returns the latest toast's text. */
    static String awaitToast(int shown) {
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static Predicate<View> hasDescription(String label) {
        return view -> label.contentEquals(String.valueOf(view.getContentDescription()));
    }

    static Predicate<View> hasText(String label) {
        return view -> view instanceof TextView shown && label.contentEquals(shown.getText());
    }

    /** The first shown view under view that matches, or null. */
    static View find(View view, Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), match);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown view on the activity's screen with this content description, or null. */
    static View findDescribed(Activity activity, String description) {
        return find(activity.getWindow().getDecorView(), hasDescription(description));
    }

    /** The view whose content description is label, or the clickable one whose text is label. */
    static View find(View root, String label) {
        for (View view : OverlayTweaks.views(List.of(root)))
            if (label.equals(String.valueOf(view.getContentDescription()))
                    || view.isClickable() && view instanceof TextView text && label.equals(text.getText().toString()))
                return view;
        throw new AssertionError("no view " + label);
    }

    static void click(Activity activity, String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
        idle();
    }

    static String clickForToast(Activity activity, String label) {
        int shown = ShadowToast.shownToastCount();
        click(activity, label);
        return awaitToast(shown);
    }

    /** Opens the page's ⋮ menu and invokes its visible item with this title. */
    static void menu(Activity activity, String title) {
        click(activity, "更多操作");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int index = 0; index < popup.getMenu().size(); index++) {
            MenuItem item = popup.getMenu().getItem(index);
            if (title.contentEquals(item.getTitle()) && item.isVisible()) {
                ((MenuBuilder) popup.getMenu()).performItemAction(item, 0);
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    static void pressDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    /** The text fields of the latest dialog, which must be showing, in layout order. */
    static List<EditText> dialogEditTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<EditText> found = new ArrayList<>();
        for (View view : OverlayTweaks.views(List.of(dialog.getWindow().getDecorView())))
            if (view instanceof EditText field) found.add(field);
        return found;
    }

    static <T extends View> T first(View root, Class<T> type) {
        return first(root, type, "");
    }

    static <T extends View> T first(View root, Class<T> type, String textStart) {
        for (View view : OverlayTweaks.views(List.of(root)))
            if (type.isInstance(view) && (textStart.isEmpty() || ((TextView) view).getText().toString().startsWith(textStart)))
                return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName() + " " + textStart);
    }

    /** The text of the shown labels under root (fields left out), one a line. */
    static String shownText(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : OverlayTweaks.views(List.of(root)))
            if (view instanceof TextView label && !(view instanceof EditText) && view.isShown())
                out.append(label.getText()).append('\n');
        return out.toString();
    }

    /** The stand-in WebDAV server (stubs/webdav) on a free port, serving and keeping its files under data. */
    static ProcessBuilder webDavStub(Path data, String user, String password, String lifetimeSeconds) {
        return new ProcessBuilder(javaLauncher(), "stubs/webdav/WebDavStub.java", data.toString(), user, password, "0", lifetimeSeconds)
                .redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    static String javaLauncher() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Only this JVM trusts the stand-in's self-signed certificate, through the trust store it wrote to data. */
    static void trustStandInCertificate(Path data) {
        System.setProperty("javax.net.ssl.trustStore", data.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    static void forgetStandInCertificate() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }
}
