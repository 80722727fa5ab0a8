/*
 * Adds refresh, backup and error helpers on top of a host activity whose private fields are
 * reached by name. startRefresh blocks overlapping refreshes with a weak set of activities plus
 * the host's "busy" flag. It then shows the spinner and hands a BackupLoadTask to the host's
 * executor, and on any failure it undoes that state and shows a toast. shown chooses per-page
 * wiring from the host's "selected" index, such as refresh actions and long-click listeners on
 * backup rows found by their text. deleteBackup checks a backup's URL against the client folder
 * before sending a DELETE through the client.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import android.widget.Toast;

import io.github.k7767c.adzen.hardened.ActivityTask;
import io.github.k7767c.adzen.hardened.BackupLongClickListener;
import io.github.k7767c.adzen.hardened.LogConsumer;
import io.github.k7767c.adzen.hardened.PullHintConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Reads and writes the host activity's private fields by name ("scroll", "busy", "ioExecutor", "selected",
 * "backups", "body", "appListPage").
 */
public final class PageExtras {
    /**
     * Backed by a WeakHashMap, so an activity in the set is held only weakly and can still be
     * garbage collected.
     */
    public static final Set refreshingActivities = Collections.newSetFromMap(new WeakHashMap<>());

    public static void startRefresh(Activity activity, Object listener) {
        try {
            PullRefreshScrollView scroll = (PullRefreshScrollView) OverlayTweaks.getFieldValue(activity, "scroll");
            // A pull gesture may already have started the spinner, so a refused refresh still
            // calls finishRefresh to collapse it. A null "busy" value fails the unboxing cast and
            // lands in the catch block.
            if (refreshingActivities.contains(activity) || (boolean) OverlayTweaks.getFieldValue(activity, "busy")) {
                scroll.finishRefresh();
                return;
            }
            // The activity is added to the set before "busy" is set, and the catch block reverts
            // both, so a failure at any step leaves neither marked.
            refreshingActivities.add(activity);
            setPrivateField(activity, "busy", true);
            scroll.showRefreshing();
            ((ExecutorService) OverlayTweaks.getFieldValue(activity, "ioExecutor"))
                    .execute(new BackupLoadTask(activity, listener, scroll));
        } catch (Exception error) {
            refreshingActivities.remove(activity);
            // Each rollback step has its own try block so one failing lookup cannot stop the
            // others or the toast.
            try { setPrivateField(activity, "busy", false); } catch (Exception ignored) {}
            try {
                ((PullRefreshScrollView) OverlayTweaks.getFieldValue(activity, "scroll")).finishRefresh();
            } catch (Exception ignored) {}
            showError(activity, error);
        }
    }

    public static void deleteBackup(Object client, Object backup) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, URISyntaxException {
        // The name, the URL and the folder all come from no-argument methods looked up by name on
        // the given objects.
        String name = (String) OverlayTweaks.invokeMethod(backup, "name", new Class[0]);
        String url = (String) OverlayTweaks.invokeMethod(backup, "url", new Class[0]);
        String folder = (String) OverlayTweaks.invokeMethod(client, "folder", new Class[0]);
        URI folderUri = new URI(folder);
        URI backupUri = new URI(url);
        // Only delete a backup file that sits directly inside the configured cloud folder
        if (!name.matches("(?:xiyouF4|xiyou-independent)-[0-9]{8}-[0-9]{6}-[0-9a-f]{8}\\.json")
                || !Objects.equals(folderUri.getScheme(), backupUri.getScheme())
                || !Objects.equals(folderUri.getHost(), backupUri.getHost())
                || folderUri.getPort() != backupUri.getPort() || backupUri.getUserInfo() != null
                || backupUri.getRawQuery() != null || backupUri.getRawFragment() != null
                || !backupUri.normalize().equals(backupUri)
                || !Objects.equals(folderUri.getRawPath() + name, backupUri.getRawPath())) {
            throw new IllegalArgumentException("备份不属于当前云端目录，请刷新后重试");
        }
        // The auth lookup matches the declared parameter types exactly. It is called with
        // "DELETE", the backup URL, null, 65536 and the status codes 200, 204 and 404.
        OverlayTweaks.invokeMethod(client, "auth",
                new Class[]{String.class, String.class, String.class, int.class, int[].class},
                "DELETE", url, null, 65536, new int[]{200, 204, 404});
    }

    public static void showError(Activity activity, Throwable error) {
        // Unwrap reflection failures to show the underlying message
        while (error instanceof InvocationTargetException && error.getCause() != null) error = error.getCause();
        if (!activity.isDestroyed()) {
            // String.valueOf turns a null message into the text "null" rather than throwing.
            Toast.makeText(activity, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Depth-first, pre-order search that returns the first matching TextView, or null.
     * contentEquals compares the characters, so styled text matches plain text with the same
     * content.
     */
    public static View findTextView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = findTextView(group.getChildAt(index), text);
                if (child != null) return child;
            }
        }
        return null;
    }

    public static void setPrivateField(Object target, String name, Object value)
            throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException. Field.set unboxes a Boolean into a primitive
        // boolean field.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public static void finished(View view) {
        // Stops at the nearest enclosing PullRefreshScrollView and does nothing if there is none.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PullRefreshScrollView) { ((PullRefreshScrollView) parent).finishRefresh(); return; }
        }
    }

    public static void shown(Activity activity) {
        GlobalMenu.apply(activity);
        // Any missing field or bad cast is logged and swallowed, so a page without the expected
        // fields is simply left unwired.
        try {
            int page = (int) OverlayTweaks.getFieldValue(activity, "selected");
            PullRefreshScrollView scroll = (PullRefreshScrollView) OverlayTweaks.getFieldValue(activity, "scroll");
            if (page == 3) SettingsAbout.attach(activity);
            else if (page == 15) DeviceAdminControls.attach(activity);
            else if (page == 6) OtpSupport.reconnect(activity);
            else if (page == 14) {
                // refreshAction replaces any earlier action and resets the gesture state.
                scroll.refreshAction(new ActivityTask(activity, 1), new LogConsumer(1));
                List backups = (List) OverlayTweaks.getFieldValue(activity, "backups");
                ViewGroup body = (ViewGroup) OverlayTweaks.getFieldValue(activity, "body");
                // Rows are matched by exact text, so if two views show the same name, only the
                // first one found gets the listener.
                for (Object backup : backups) {
                    String name = (String) OverlayTweaks.invokeMethod(backup, "name", new Class[0]);
                    View view = findTextView(body, name);
                    if (view != null) view.setOnLongClickListener(new BackupLongClickListener(activity, name, backup));
                }
            } else if (page == 4) {
                Object list = OverlayTweaks.getFieldValue(activity, "appListPage");
                scroll.refreshAction(new BackupLoadTask(list, activity, scroll), new PullHintConsumer(list));
            }
        } catch (Exception error) { ConfigBridge.log("Refresh page unavailable: " + error); }
    }
}
