/*
 * Checks for a newer stable release off the UI thread and supplies helpers for parsing versions.
 * request reads the installed versionName and uses checkInProgress to refuse overlapping checks.
 * It then queues a ToastOrUpdateTask on a single-thread executor, handing it only a weak reference
 * to the activity. parseLatestVersion reduces a release JSON body to a bare version tag, and
 * parseVersionParts splits a version into four numbers. The dialog and release-page helpers are
 * fallbacks for when no check can run.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.github.k7767c.adzen.hardened.NamedThreadFactory;
import io.github.k7767c.adzen.hardened.SettingsDialogListener;
import io.github.k7767c.adzen.hardened.ToastOrUpdateTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateCheck {
  public static final ReleaseFetcher releaseFetcher = new ReleaseFetcher();
  /**
   * One worker thread, so accepted checks run one at a time in submission order.
   */
  public static final ExecutorService updateExecutor =
      Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
  /**
   * Set when a check is accepted; request clears it only if submission fails, so whatever runs the
   * task must clear it or every later request is refused.
   */
  public static final AtomicBoolean checkInProgress = new AtomicBoolean();

  public static void showUnavailableDialog(Activity activity) {
    new ThemeController.Builder(activity)
        .setTitle("检查更新")
        .setMessage("暂时无法获取更新信息。你可以前往 GitHub 查看最新正式版。")
        .setNegativeButton("取消",null)
        .setPositiveButton("前往GitHub", new SettingsDialogListener(activity, 4))
        .show();
  }

  public static String stripVersionPrefix(String value) {
    value = value.trim();
    // Drops exactly one leading v or V after trimming: " V3 " gives "3", and "vv1" gives "v1".
    if (value.startsWith("v") || value.startsWith("V")) return value.substring(1);
    return value;
  }

  public static int[] parseVersionParts(String version) throws IOException {
    String value = stripVersionPrefix(version);
    // Accepts one to four dot-separated groups of at most nine digits, so parseInt cannot
    // overflow. Empty strings and other text throw IOException.
    if (!value.matches("[0-9]{1,9}(\\.[0-9]{1,9}){0,3}")) throw new IOException("Unsupported version");
    String[] parts = value.split("\\.");
    int[] numbers = new int[4];
    // Missing parts stay 0: "v2.5" gives {2, 5, 0, 0}.
    for (int i = 0; i < parts.length; i++) numbers[i] = Integer.parseInt(parts[i]);
    return numbers;
  }

  public static void openReleasePage(Activity activity) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(
              "https://releases.example/app/releases/latest")));
    } catch (ActivityNotFoundException error) {
      Toast.makeText(activity, "未找到可打开更新页面的应用", Toast.LENGTH_SHORT).show();
    }
  }

  public static String parseLatestVersion(String body) throws IOException, JSONException {
    JSONObject release = new JSONObject(body);
    if (release.optBoolean("draft") || release.optBoolean("prerelease"))
      throw new IOException("Not a stable release");
    String tag = release.getString("tag_name");
    // Tags may carry a prefix before the first dash; keep only the version after it.
    int separator = tag.indexOf('-');
    // For example, "app-v1.4.2" becomes "v1.4.2" and then "1.4.2"; only the first dash counts.
    if (separator >= 0) tag = tag.substring(separator + 1);
    tag = stripVersionPrefix(tag);
    // The result is discarded; the call only validates, throwing IOException for an unsupported
    // tag.
    parseVersionParts(tag);
    return tag;
  }

  public static void request(Activity activity) {
    // compareAndSet lets exactly one caller through; any caller arriving during a running check
    // just gets the wait toast.
    if (!checkInProgress.compareAndSet(false, true)) {
      Toast.makeText(activity, "正在检查更新，请稍候", Toast.LENGTH_SHORT).show();
      return;
    }
    Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
    // The task holds only a weak reference, so an activity closed mid-check can still be
    // garbage-collected.
    WeakReference<Activity> reference = new WeakReference<>(activity);
    String version;
    try {
      String raw =
          activity
              .getPackageManager()
              .getPackageInfo(activity.getPackageName(), 0)
              .versionName;
      version = stripVersionPrefix(raw == null ? "" : raw);
    } catch (Exception skipped) {
      // A null versionName or any package lookup failure yields an empty string, which is passed
      // on unchanged.
      version = "";
    }
    try {
      updateExecutor.execute(new ToastOrUpdateTask(version, reference));
    } catch (RuntimeException error) {
      checkInProgress.set(false);
      showUnavailableDialog(activity);
    }
  }

  public interface Fetcher {
    String fetch() throws IOException;
  }
}
