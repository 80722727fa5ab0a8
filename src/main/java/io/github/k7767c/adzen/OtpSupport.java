/*
 * Finds one-time codes in other apps' notifications and hands them to the android package by
 * broadcast. posted gates on the code preference flag, skips this app's own notifications, gathers
 * text with extractNotificationText and keeps a code only when extractCode finds exactly one.
 * connected and disconnected record the otp_connected flag. On connect, notifications posted in
 * the last two minutes are also scanned. copyToClipboard marks the clip as sensitive for whoever
 * copies it.
 */
package io.github.k7767c.adzen;

import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import io.github.k7767c.adzen.hardened.BackgroundTask;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OtpSupport {
    public static final Pattern keywordPattern = Pattern.compile("验证码|校验码|确认码|登录码|安全码|授权码|动态码|动态密码|一次性密码|verification\\s*code|one[- ]time(?:\\s*(?:password|code))?|\\botp\\b|passcode|security\\s*code|\\bcode\\b", Pattern.CASE_INSENSITIVE);
    /**
     * A 4 to 8 character alphanumeric token containing at least one digit that is not part of a
     * longer alphanumeric run. For example, AB12 matches, ABCD does not (no digit), and 123456789
     * does not, because 9 characters fail the length lookahead and any later start fails the
     * lookbehind.
     */
    public static final Pattern codePattern = Pattern.compile("(?<![A-Za-z0-9])(?=[A-Za-z0-9]{4,8}(?![A-Za-z0-9]))(?=[A-Za-z0-9]*[0-9])[A-Za-z0-9]{4,8}(?![A-Za-z0-9])");

    public static void connected(NotificationListenerService service) {
        service.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).edit().putBoolean("otp_connected", true).apply();
        try {
            StatusBarNotification[] active = service.getActiveNotifications();
            // 120000 ms is two minutes, so older notifications are ignored. A RuntimeException
            // from the system call is swallowed, leaving the connected flag set.
            if (active != null) for (StatusBarNotification notification : active) if (System.currentTimeMillis() - notification.getPostTime() < 120000) posted(service, notification);
        } catch (RuntimeException ignored) {}
    }

    public static void disconnected(NotificationListenerService service) {
        service.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).edit().putBoolean("otp_connected", false).apply();
        // Runs on the main thread 3000 ms after the disconnect.
        new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(service, 0), 3000);
    }

    public static void posted(NotificationListenerService service, StatusBarNotification notification) {
        if (notification == null || !service.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("code", false)) return;
        Notification source = notification.getNotification(); if (source == null || service.getPackageName().equals(notification.getPackageName())) return;
        String code;
        // Only the exception class name is logged, never the notification text.
        try { code = extractCode(extractNotificationText(source)); } catch (RuntimeException e) { ConfigBridge.log("Notification content unavailable: " + e.getClass().getSimpleName()); return; } if (code.isEmpty()) return;
        service.sendBroadcast(new Intent("io.github.k7767c.adzen.OTP_COPY").setPackage("android").putExtra("code", code)
                .putExtra("source", notification.getPackageName()));
    }

    public static void copyToClipboard(Context context, String code) {
        ClipData clip = ClipData.newPlainText("验证码", code);
        PersistableBundle extras = new PersistableBundle();
        // This ClipDescription extra asks clipboard UIs that honour it to hide the copied code's
        // preview.
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        clip.getDescription().setExtras(extras);
        context.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }

    public static void reconnect(Context context) {
        if (!context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("code", false)) return;
        // Skipped when the feature flag is off; failures of the rebind request are ignored.
        try { NotificationListenerService.requestRebind(new ComponentName(context, "io.github.k7767c.adzen.CodeListener")); }
        catch (RuntimeException ignored) {}
    }

    public static String extractNotificationText(Notification notification) {
        Bundle extras = notification.extras; if (extras == null) return "";
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // For messaging notifications, the title plus the last message is used alone when that
        // pair already yields a single code, so older messages cannot create a second candidate.
        if (messages != null && messages.length > 0 && messages[messages.length - 1] instanceof Bundle) {
            CharSequence latest = ((Bundle) messages[messages.length - 1]).getCharSequence("text");
            if (latest != null && !extractCode(title + "\n" + latest).isEmpty()) return title + "\n" + latest;
        }
        StringBuilder content = new StringBuilder(title);
        for (String key : new String[]{Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT}) {
            CharSequence value = extras.getCharSequence(key);
            // Text and big text are each skipped above 8000 characters. Only the last inbox line
            // is added. A combined length over 24000 returns an empty string, which extractCode
            // turns into no code.
            if (value != null && value.length() <= 8000) content.append('\n').append(value);
        }
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null && lines.length > 0) content.append('\n').append(lines[lines.length - 1]);
        if (content.length() > 24000) return "";
        return content.toString();
    }

    /**
     * For each keyword match, takes the first code in the 50 characters after it, or else the last
     * code in the 35 characters before it. Candidates are de-duplicated in order, and a code is
     * returned only if exactly one distinct value remains. Example: "验证码 123456" yields 123456,
     * while "code 1234, old code 5678" yields two candidates and returns an empty string.
     */
    public static String extractCode(String content) {
        Set<String> candidates = new LinkedHashSet<>(); Matcher keyword = keywordPattern.matcher(content);
        while (keyword.find()) {
            Matcher after = codePattern.matcher(content); after.region(keyword.end(), Math.min(content.length(), keyword.end() + 50));
            if (after.find()) { candidates.add(after.group()); continue; }
            Matcher before = codePattern.matcher(content.substring(Math.max(0, keyword.start() - 35), keyword.start()));
            String previous = null; while (before.find()) previous = before.group();
            if (previous != null) candidates.add(previous);
        }
        return candidates.size() == 1 ? candidates.iterator().next() : "";
    }
}
