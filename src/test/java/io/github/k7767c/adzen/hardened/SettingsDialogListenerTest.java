package io.github.k7767c.adzen.hardened;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import io.github.k7767c.adzen.HomeActivity;
import io.github.k7767c.adzen.OverlayTweaks;
import io.github.k7767c.adzen.PageMenus;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogListenerTest {
    @Test
    public void clearConfirmationEmptiesCountersAndHistory() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SharedPreferences preferences = activity.getSharedPreferences("independent_v1", 0);
        preferences.edit().putString("history", "[{\"package\":\"com.example\"}]").putString("latest_click", "{\"package\":\"com.example\"}")
                .putLong("daily", 3).putLong("total", 9).putLong("automatic", 2).commit();

        PageMenus.confirmStatistics(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences.contains("history"));
        assertFalse(preferences.contains("latest_click"));
        assertEquals(0, preferences.getLong("daily", -1) + preferences.getLong("total", -1) + preferences.getLong("automatic", -1));
        assertEquals(5, OverlayTweaks.getFieldValue(activity, "selected"));
    }
}
