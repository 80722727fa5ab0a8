/*
 * Carries an editor command number from a provider process to hooked apps through cursor extras.
 * On the provider side, attach stamps the stored number into a query cursor's extras. On the
 * client side, recordCommand reads it back into pendingCommands. Later, apply reopens the editor
 * panel of a running session once for each new command value.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class EditorCommand {
    public static final ConcurrentHashMap<String, Long> pendingCommands = new ConcurrentHashMap();
    public static final WeakHashMap<Object, Long> appliedCommands = new WeakHashMap<>();

    public static void recordCommand(Uri uri, Cursor cursor) {
        try {
            ViewStrategies.configure(cursor);
            Bundle extras = cursor.getExtras();
            long command = extras.getLong("rulai_editor_command", 0L);
            String lastPathSegment = uri.getLastPathSegment();
            // Zero, the default when the key is absent, is ignored. The URI's last path segment is
            // the key, but apply looks it up by the activity's package name, so the two must
            // agree.
            if (command > 0 && lastPathSegment != null) {
                pendingCommands.merge(lastPathSegment, command, new io.github.k7767c.adzen.hardened.MaxLongFunction());
            }
        } catch (RuntimeException e) {
            ConfigBridge.log("Editor command metadata unavailable: " + e);
        }
    }

    public static void apply(Object session) {
        try {
            Activity activity = (Activity) ((WeakReference) OverlayTweaks.getFieldValue(session, "activity")).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (((Boolean) OverlayTweaks.getFieldValue(session, "running")).booleanValue()) {
                    Long command = pendingCommands.get(activity.getPackageName());
                    // appliedCommands remembers the value last acted on for each session, so the
                    // same command reopens the panel only once. Its weak keys let finished
                    // sessions be collected, and the value is recorded even when the session is
                    // not in editor mode.
                    if (command != null && !command.equals(appliedCommands.get(session))) {
                        appliedCommands.put(session, command);
                        if (((Boolean) OverlayTweaks.getFieldValue(session, "editor")).booleanValue()) {
                            Field dismissed = session.getClass().getDeclaredField("dismissed");
                            dismissed.setAccessible(true);
                            dismissed.setBoolean(session, false);
                            OverlayTweaks.invokeMethod(session, "claimEditor", new Class[0]);
                            Object panel = OverlayTweaks.getFieldValue(session, "panel");
                            if (panel != null) {
                                OverlayTweaks.invokeMethod(panel, "show", new Class[0]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ConfigBridge.log("Editor command failed: " + e);
        }
    }

    public static void attach(ContentProvider provider, Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0 || provider.getContext() == null) {
            return;
        }
        // Copies the existing extras rather than editing them in place, then adds the saved
        // command, which is 0 if none was stored; empty cursors and providers without a context
        // are left untouched.
        Bundle extras = new Bundle(cursor.getExtras());
        extras.putLong("rulai_editor_command", provider.getContext().getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getLong("rulai_editor_command", 0L));
        cursor.setExtras(extras);
        ViewStrategies.attach(provider, cursor);
    }
}
