/*
 * Strips a trailing count word from text views, so a value such as "12 个" shows as the bare
 * number, both when attached and on every later text change.
 */
package io.github.k7767c.adzen;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DisplayCounts {
    /**
     * Group 1 holds the digits, ASCII or full-width; the whole text must be digits followed by one
     * of the two count characters, with optional spaces around them.
     */
    public static final Pattern pattern = Pattern.compile("^\\s*([0-9０-９]+)\\s*[个条]\\s*$");

    public static String normalize(CharSequence value) {
        String text = value.toString();
        Matcher matcher = pattern.matcher(text);
        // " 12 条 " gives "12" and "１２个" gives "１２"; text that does not match, such as "12个人", is
        // returned unchanged.
        return matcher.matches() ? matcher.group(1) : text;
    }

    public static void attach(TextView view) {
        // Editable fields and buttons are left alone.
        if (view instanceof EditText || view instanceof Button) return;
        // The watcher is stored under this tag, so a view gets at most one however often attach
        // runs.
        if (view.getTag(2131720753) == null) {
            TextWatcher watcher = new TextWatcher() {
                private boolean updating;

                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}

                @Override public void afterTextChanged(Editable editable) {
                    // setText below fires afterTextChanged again; this flag stops that nested call
                    // from normalizing a second time.
                    if (updating) return;
                    String normalized = normalize(editable);
                    if (!normalized.contentEquals(editable)) {
                        updating = true;
                        view.setText(normalized);
                        updating = false;
                    }
                }
            };
            view.setTag(2131720753, watcher);
            view.addTextChangedListener(watcher);
        }
        String normalized = normalize(view.getText());
        if (!normalized.contentEquals(view.getText())) {
            view.setText(normalized);
        }
    }
}
