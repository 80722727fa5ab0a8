/*
 * Drives HomeActivity through the shared Pages helpers. It switches the four tabs by content
 * description and checks the heading after each switch. It opens the rule editor prefilled from
 * the pick_* launch extras. The dialog's positive button either saves a Rule into LocalData or,
 * when text and view id are both empty, shows as a toast the same message that the Rule
 * constructor throws.
 */
package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import io.github.k7767c.adzen.engine.Rule;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String APP = "com.example.splash";

    @Test
    public void opensOnHomeAndEachTabShowsItsTitle() throws Exception {
        HomeActivity activity = startHome(null).get();
        // heading is a private field of the activity, read by reflection through
        // OverlayTweaks.getFieldValue.
        TextView heading = (TextView) OverlayTweaks.getFieldValue(activity, "heading");
        assertEquals("Adzen", heading.getText().toString());
        // Each pair is a tab's content description and the heading expected after clicking it; the
        // last tab returns to the starting Adzen heading, so the order matters.
        String[][] tabs = {{"沙僧", "沙僧"}, {"悟空", "悟空"}, {"设置", "设置"}, {"八戒", "Adzen"}};
        for (String[] tab : tabs) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, tab[0], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // Exactly one view may carry the description, so the click cannot land on another
            // view; the description doubles as the failure message.
            assertEquals(tab[0], 1, found.size());
            found.get(0).performClick();
            idle();
            assertEquals(tab[1], heading.getText().toString());
        }
    }

    @Test
    public void pickedViewOpensThePrefilledEditorAndSavesTheRule() throws Exception {
        // The extras are merged into the launcher intent; the view id uses the package:id/name
        // form.
        startHome(new Intent().putExtra("pick_package", APP).putExtra("pick_text", "跳过广告").putExtra("pick_id", APP + ":id/skip"));
        List<EditText> fields = dialogEditTexts();
        // In layout order, index 1 is the text field and index 2 the view id field, as the
        // prefilled values show.
        assertEquals("跳过广告", fields.get(1).getText().toString());
        assertEquals(APP + ":id/skip", fields.get(2).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Rule saved = new LocalData(RuntimeEnvironment.getApplication()).rules().stream()
                .filter(rule -> rule.packageName().equals(APP)).findFirst().orElse(null);
        assertNotNull(saved);
        assertEquals("跳过广告", saved.text());
        assertEquals(APP + ":id/skip", saved.viewId());
    }

    @Test
    public void emptyTextAndIdShowTheRulesRefusal() throws Exception {
        startHome(new Intent().putExtra("pick_package", APP));
        List<EditText> fields = dialogEditTexts();
        fields.get(1).setText("");
        fields.get(2).setText("");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A Rule with empty text and id is built directly to obtain the exact refusal message, so
        // the toast is compared without hard-coding it.
        String refusal = assertThrows(IllegalArgumentException.class,
                () -> new Rule("x", APP, "跳过开屏广告", "", "", true, 3000, 2, true)).getMessage();
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        // The refused rule must not have been stored under the package.
        assertTrue(new LocalData(RuntimeEnvironment.getApplication()).rules().stream().noneMatch(rule -> rule.packageName().equals(APP)));
    }
}
