package io.github.k7767c.adzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Picks packages from a searchable list sorted by label. Ineligible packages are shown disabled
 * and never chosen; choices hidden by the search are kept, and onSave gets the whole set.
 */
final class AppSelectionDialog {
    private final Activity activity;
    private final String title;
    private final Map<String, String> labels;
    private final boolean multiple;
    private final Set<String> ineligible;
    private final Consumer<Set<String>> onSave;
    private final Set<String> chosen = new HashSet<>();
    private final List<String> packages;

    AppSelectionDialog(Activity activity, String title, Map<String, String> labels, Set<String> preselected,
                       boolean multiple, Set<String> ineligible, Consumer<Set<String>> onSave) {
        this.activity = activity;
        this.title = title;
        this.labels = labels;
        this.multiple = multiple;
        this.ineligible = ineligible == null ? Set.of() : ineligible;
        this.onSave = onSave;
        chosen.addAll(preselected);
        chosen.removeAll(this.ineligible);
        packages = new ArrayList<>(labels.keySet());
        packages.sort(Comparator.comparing(labels::get, Collator.getInstance(Locale.CHINA)));
    }

    void show() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(OverlayTweaks.dpToPx(activity, 16), 0, OverlayTweaks.dpToPx(activity, 16), 0);
        EditText search = new EditText(activity);
        search.setHint("搜索应用名 / 包名");
        search.setSingleLine();
        form.addView(search);
        ListView list = new ListView(activity);
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        form.addView(list, new LinearLayout.LayoutParams(-1, OverlayTweaks.dpToPx(activity, 320)));
        List<String> visible = new ArrayList<>();
        Runnable checks = () -> {
            for (int index = 0; index < visible.size(); index++)
                list.setItemChecked(index, chosen.contains(visible.get(index)));
        };
        Runnable render = () -> {
            visible.clear();
            List<String> display = new ArrayList<>();
            String needle = search.getText().toString().toLowerCase(Locale.ROOT);
            for (String packageName : packages)
                if ((labels.get(packageName) + " " + packageName).toLowerCase(Locale.ROOT).contains(needle)) {
                    visible.add(packageName);
                    display.add(labels.get(packageName) + "\n" + packageName);
                }
            list.setAdapter(new ArrayAdapter<>(activity, multiple ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice, display) {
                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return !ineligible.contains(visible.get(position));
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    row.setEnabled(isEnabled(position));
                    return row;
                }
            });
            list.clearChoices();
            checks.run();
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                render.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The list has already toggled the row; the chosen set follows it and the rows are
        // re-marked from the set, so a disabled row never stays checked.
        list.setOnItemClickListener((adapter, view, position, id) -> {
            String packageName = visible.get(position);
            if (!ineligible.contains(packageName)) {
                if (!multiple) chosen.clear();
                if (list.isItemChecked(position)) chosen.add(packageName);
                else chosen.remove(packageName);
            }
            checks.run();
        });
        render.run();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(UiStyle.form(form))
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        ThemeController.show(dialog);
        // Set after show, so a refused save keeps the dialog open instead of closing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                onSave.accept(new HashSet<>(chosen));
                dialog.dismiss();
            } catch (IllegalArgumentException error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
