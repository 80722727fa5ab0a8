package io.github.k7767c.adzen;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pull-to-refresh job. Built as (activity, listener, scroll) it is the load that
 * PageExtras.startRefresh submits: with the app list as listener it reloads the installed apps
 * through AppCatalog, with no listener it reloads the cloud backups into HomeActivity's "backups"
 * and shows page 14 again. Built as (appListPage, activity, scroll) it is page 4's pull action.
 */
final class BackupLoadTask implements Runnable {
    private final Activity activity;
    private final Object listener;
    private final PullRefreshScrollView scroll;
    private final boolean pullAction;

    BackupLoadTask(Activity activity, Object listener, PullRefreshScrollView scroll) {
        this.activity = activity; this.listener = listener; this.scroll = scroll; pullAction = false;
    }

    BackupLoadTask(Object appListPage, Activity activity, PullRefreshScrollView scroll) {
        this.activity = activity; listener = appListPage; this.scroll = scroll; pullAction = true;
    }

    @Override public void run() {
        if (pullAction) {
            ((BajieAppListPage) listener).refreshing();
            PageExtras.startRefresh(activity, listener);
            return;
        }
        Object result = null;
        Exception failure = null;
        try {
            if (listener instanceof BajieAppListPage) {
                Map<String, String> names = new HashMap<>(AppCatalog.refresh(activity).names());
                names.remove(activity.getPackageName());
                result = names;
            } else {
                try (CloudBackup cloud = new CloudBackup(activity)) { result = cloud.list(); }
            }
        } catch (Exception error) {
            failure = error;
        }
        Object loaded = result;
        Exception error = failure;
        activity.runOnUiThread(() -> finish(loaded, error));
    }

    @SuppressWarnings("unchecked")
    private void finish(Object loaded, Exception failure) {
        PageExtras.refreshingActivities.remove(activity);
        try {
            PageExtras.setPrivateField(activity, "busy", false);
            scroll.finishRefresh();
            if (listener instanceof BajieAppListPage) {
                if (failure == null) ((BajieAppListPage) listener).addInstalled((Map<String, String>) loaded);
                else ((BajieAppListPage) listener).refreshFailed();
            } else if (failure == null) {
                PageExtras.setPrivateField(activity, "backups", (List<CloudBackup.Entry>) loaded);
                if (!activity.isDestroyed() && (int) OverlayTweaks.getFieldValue(activity, "selected") == 14)
                    OverlayTweaks.invokeMethod(activity, "show", new Class<?>[]{int.class}, 14);
            }
        } catch (Exception error) {
            failure = error;
        }
        if (failure != null) PageExtras.showError(activity, failure);
    }
}
