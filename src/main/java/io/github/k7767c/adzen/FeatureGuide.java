/*
 * Shows a two-level help dialog built from a Markdown asset: a list of section titles, each
 * opening a scrollable page with a button back to the list. show serves the cached sections on the
 * calling thread; otherwise it loads and parses the asset on one daemon worker and posts the
 * result to the main looper. Only a read that succeeds is cached, so a failed read is tried again
 * on the next show.
 */
package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class FeatureGuide {
    /**
     * One daemon thread serializes asset loads and does not keep the process alive.
     */
    private static final Executor WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "feature-guide");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile so that sections parsed on the worker are visible to the main thread without
     * locking.
     */
    private static volatile List<Section> cached;

    private FeatureGuide() {
    }

    /**
     * Splits on LF or CRLF; each line starting with "## " opens a section, and text before the
     * first heading is dropped. Example: the lines intro, ## A, x, ## B give section A with body x
     * and section B with an empty body.
     */
    static List<Section> parse(String text) {
        ArrayList<Section> sections = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        String title = null;
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith("## ")) {
                if (title != null) {
                    sections.add(new Section(title, body.toString().trim()));
                }
                title = line.substring(3).trim();
                body.setLength(0);
            } else if (title != null) {
                body.append(line).append('\n');
            }
        }
        if (title != null) {
            sections.add(new Section(title, body.toString().trim()));
        }
        // Returns an unmodifiable list; an input with no heading gives an empty list, which show
        // then caches.
        return List.copyOf(sections);
    }

    static void show(Activity activity) {
        List<Section> list = cached;
        if (list != null) {
            index(activity, list);
            return;
        }
        Context applicationContext = activity.getApplicationContext();
        WORK.execute(() -> {
            List<Section> sections;
            try (InputStream input = applicationContext.getAssets().open("help/feature-guide.md")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    } else if (output.size() + read > 262144) {
                        throw new IOException("guide too large");
                    } else {
                        output.write(buffer, 0, read);
                    }
                }
                sections = parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
                cached = sections;
            } catch (IOException ignored) {
                sections = Collections.emptyList();
            }
            List<Section> result = sections;
            // Dialogs are built on the main thread, and the activity may have closed while the
            // worker read the file, hence the liveness check.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (result.isEmpty()) {
                        Toast.makeText(activity, "功能说明暂时无法读取", Toast.LENGTH_SHORT).show();
                    } else {
                        index(activity, result);
                    }
                }
            });
        });
    }

    private static void index(Activity activity, List<Section> list) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ThemeController.show(new AlertDialog.Builder(activity).setTitle("Adzen 功能说明").setItems(list.stream().map(Section::title).toArray(String[]::new), (dialog, item) -> {
            Section section = list.get(item);
            TextView textView = new TextView(activity);
            textView.setText(section.body());
            textView.setTextIsSelectable(true);
            textView.setTextSize(15.0F);
            // Padding is 20 dp rounded to pixels and halved vertically, with a quarter of it as
            // extra line spacing; at density 2.0 that gives 40 px at the sides, 20 px at top and
            // bottom and 10 px of spacing.
            int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20.0F);
            int halfPadding = padding / 2;
            textView.setPadding(padding, halfPadding, padding, halfPadding);
            textView.setLineSpacing(padding / 4.0F, 1.0F);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(textView);
            // The back button rebuilds the title list from the same sections rather than loading
            // them again.
            ThemeController.show(new AlertDialog.Builder(activity).setTitle(section.title()).setView(scrollView)
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("返回目录", (backDialog, which) -> index(activity, list)));
        }).setNegativeButton("关闭", null));
    }

    record Section(String title, String body) {}
}
