/*
 * Drives AppSelectionDialog on a Robolectric activity with three apps, two of them chosen and one
 * ineligible. The callback records each saved set and refuses the first. The test checks the row
 * order, the disabled row, search filtering, a refused save and the accepted save.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppSelectionDialogTest {
    @Test
    public void savesFullSetSkipsDisabledAndStaysOpenWhenRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Set<String>> saved = new ArrayList<>();
        new AppSelectionDialog(activity, "应用", Map.of("com.a", "Alpha", "com.b", "Beta", "com.c", "Gamma"),
                Set.of("com.a", "com.c"), true, Set.of("com.c"), packages -> {
                    saved.add(packages);
                    // Only the first save throws, so the first OK click must fail and the second
                    // must succeed.
                    if (saved.size() == 1) throw new IllegalArgumentException("请先关闭代理，再保存应用范围");
                }).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText search = null;
        ListView list = null;
        // Walks the dialog's views to find the search box and the list; if either is missing,
        // later lines throw NullPointerException.
        for (View view : OverlayTweaks.views(List.of(dialog.getWindow().getDecorView()))) {
            if (view instanceof EditText) search = (EditText) view;
            if (view instanceof ListView) list = (ListView) view;
        }
        // Sorted by label: Alpha, Beta, Gamma; Gamma is ineligible and starts unchosen.
        assertFalse(list.getAdapter().isEnabled(2));
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(2));
        // Clicking the disabled row must not check it.
        list.performItemClick(null, 2, 2);
        assertFalse(list.isItemChecked(2));

        // The lowercase query still matches the label "Beta", leaving one row.
        search.setText("beta");
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 of the filtered list is Beta, so this click adds com.b.
        list.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The callback's exception message is shown as a toast and the dialog stays open.
        assertEquals("请先关闭代理，再保存应用范围", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second call gets the full selection: Alpha is kept even though the filter hides it,
        // and Gamma stays out.
        assertEquals(Set.of("com.a", "com.b"), saved.get(1));
        assertFalse(dialog.isShowing());
    }
}
