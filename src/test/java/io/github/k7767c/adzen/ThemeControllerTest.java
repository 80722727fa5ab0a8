package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeControllerTest {
    @Test
    public void darkChosenInThePickerSurvivesRestartAndMapsInk() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        assertEquals(0xFF202421, ((TextView) OverlayTweaks.getFieldValue(activity, "heading")).getCurrentTextColor());

        ((ViewGroup) OverlayTweaks.getFieldValue(activity, "navigation")).getChildAt(3).performClick();
        ((ViewGroup) OverlayTweaks.getFieldValue(activity, "body")).findViewWithTag("adzen_theme").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        HomeActivity restarted = controller.get();
        assertNotSame(activity, restarted);
        assertEquals("dark", ThemeController.mode(restarted));
        TypedValue light = new TypedValue();
        restarted.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        assertEquals(0xFFE4E7E5, ((TextView) OverlayTweaks.getFieldValue(restarted, "heading")).getCurrentTextColor());

        controller.recreate();
        assertEquals(0xFFE4E7E5, ((TextView) OverlayTweaks.getFieldValue(controller.get(), "heading")).getCurrentTextColor());
    }
}
