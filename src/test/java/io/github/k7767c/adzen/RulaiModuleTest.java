/*
 * Runs the module inside a test activity that reports the target package, as the hook framework
 * would load it, and checks what its rules do to live views: hiding, re-texting, closing a
 * matching dialog, and undoing a hide when a rule is switched off. Rules and flags are written
 * through LocalData before the activity opens. Each test then polls with ModuleHost.await, because
 * the module acts after launch rather than during onCreate. Further tests drive the in-app editor
 * panel, the grant activity and the system-side code-copy broadcast. The shared controller is kept
 * so teardown can finish whatever activity a test opened.
 */
package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.first;
import static io.github.k7767c.adzen.Pages.idle;
import static io.github.k7767c.adzen.ModuleHost.TARGET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The view-hiding module in a target app, loaded and driven by ModuleHost as the framework would. */
@RunWith(RobolectricTestRunner.class)
public class RulaiModuleTest {
    /** The target app's screen: an ad line and its neighbour. */
    public static final class Target extends Activity {
        /**
         * Every rule in these tests matches ad by its text; neighbour has different text and must
         * stay as it is, which shows a rule reaches only the view it matches.
         */
        TextView ad, neighbour;

        @Override protected void onCreate(Bundle state) {
            setTheme(android.R.style.Theme_Material_Light_NoActionBar);
            super.onCreate(state);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            ad = new TextView(this);
            ad.setText("推广广告");
            neighbour = new TextView(this);
            neighbour.setText("正文");
            body.addView(ad);
            body.addView(neighbour);
            setContentView(body);
        }

        /**
         * Reporting TARGET as the package name is what makes the module treat this activity as the
         * app the rules are stored under.
         */
        @Override public String getPackageName() { return TARGET; }
    }

    /**
     * Writes go to the same application storage that the module and its provider read, so rules
     * and flags set here reach the launched activity.
     */
    private final LocalData data = new LocalData(RuntimeEnvironment.getApplication());
    private ActivityController<Target> controller;

    @Before
    public void load() throws Throwable {
        // The module has to be loaded before any activity is launched; rulai is switched on for
        // every test, and the one test that needs it off clears it afterwards.
        ModuleHost.load();
        data.setFlag("rulai", true);
    }

    @After
    public void close() throws Throwable {
        // Only tests that called open() have a controller to finish; the grant and system-side
        // tests leave it null.
        if (controller != null) ModuleHost.finish(controller);
    }

    private Target open() throws Throwable {
        controller = ModuleHost.launch(Target.class);
        return controller.get();
    }

    @Test
    public void hideRuleHidesTheViewAndLeavesItsNeighbour() throws Throwable {
        // The rule matches by text alone, with the third argument left empty and no replacement
        // text.
        data.nativeRule(TARGET, "推广广告", "", "hide", "");
        Target target = open();
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, target.neighbour.getVisibility());
    }

    @Test
    public void textRuleRetexts() throws Throwable {
        data.nativeRule(TARGET, "推广广告", "", "text", "已替换");
        Target target = open();
        // contentEquals compares against whatever CharSequence the view holds, which need not be a
        // String.
        assertTrue(ModuleHost.await(() -> "已替换".contentEquals(target.ad.getText())));
        assertEquals("正文", target.neighbour.getText().toString());
    }

    @Test
    public void turningTheRuleOffShowsTheViewAgain() throws Throwable {
        data.nativeRule(TARGET, "推广广告", "", "hide", "");
        Target target = open();
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.GONE));
        // The only stored rule sits at index 0; disabling it by id while the activity stays open
        // must bring the view back without a relaunch.
        data.setNativeRuleEnabled(data.hideRules().getJSONObject(0).getString("id"), false);
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.VISIBLE));
    }

    @Test
    public void withRulaiOffNothingIsHidden() throws Throwable {
        data.nativeRule(TARGET, "推广广告", "", "hide", "");
        // The flag is cleared after the rule is saved, so a stored rule on its own must not make
        // the module act.
        data.setFlag("rulai", false);
        Target target = open();
        // Several reads and polls pass without the rule taking effect.
        ModuleHost.await(() -> false);
        assertEquals(View.VISIBLE, target.ad.getVisibility());
    }

    @Test
    public void snapshotOfThePickedViewSavesARuleTheProviderServes() throws Throwable {
        data.setFlag("rulai_editor", true);
        Target target = open();
        // The editor opens its panel; its snapshot button captures the picked view.
        assertTrue(ModuleHost.await(() -> button("快照抓取") != null));
        // Looked up again after the wait, because button() caches nothing and the panel's views
        // may have been rebuilt.
        button("快照抓取").performClick();
        assertTrue(ModuleHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing()));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView candidates = first(picker.getWindow().getDecorView(), ListView.class);
        // Takes the first candidate in the picker list; the checks below expect this to produce a
        // rule for the ad text.
        candidates.performItemClick(candidates, 0, 0);
        idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup mode = first(edit.getWindow().getDecorView(), RadioGroup.class);
        ((RadioButton) mode.getChildAt(1)).setChecked(true);
        first(edit.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two separate conditions: the provider must list the saved rule, and the open activity
        // must apply it without being relaunched.
        assertTrue(ModuleHost.await(() -> served("推广广告")));
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.GONE));
    }

    @Test
    public void aControlOfADialogAwayFromTheScreenOriginIsPickedAndMarkedWhereItStands() throws Throwable {
        data.setFlag("rulai_editor", true);
        Target target = open();
        // The dialog is sized 200×150 and moved to (60, 160), so its window does not start at the
        // screen origin.
        android.app.Dialog popup = new android.app.Dialog(target);
        LinearLayout body = new LinearLayout(target);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(target), more = new TextView(target);
        close.setText("关闭");
        more.setText("去看看");
        body.addView(close);
        body.addView(more);
        popup.setContentView(body);
        popup.show();
        android.view.WindowManager.LayoutParams place = popup.getWindow().getAttributes();
        place.width = 200;
        place.height = 150;
        place.x = 60;
        place.y = 160;
        popup.getWindow().setAttributes(place);
        idle();
        // The window capture holds the dialog's window alone: the red box is the control's place in it.
        Rect inWindow = new Rect();
        assertTrue(close.getGlobalVisibleRect(inWindow));
        // region must give the control's rect as fractions of the dialog window's size; for
        // example, a control spanning 20..100 across and 30..60 down maps to (0.1, 0.2, 0.5, 0.4).
        assertEquals(new RectF(inWindow.left / 200f, inWindow.top / 150f, inWindow.right / 200f, inWindow.bottom / 150f),
                RulaiPopupCapture.region(close, close.getRootView()));
        // The picker layer takes a tap on the control where it stands on the screen.
        assertTrue(ModuleHost.await(() -> button("点选：关") != null));
        button("点选：关").performClick();
        idle();
        View picker = null;
        // The picker layer is found among all windows by its content description; if several
        // match, the last one wins.
        for (View root : android.view.inspector.WindowInspector.getGlobalWindowViews()) {
            if ("屏蔽控件点选层".contentEquals(String.valueOf(root.getContentDescription()))) picker = root;
        }
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        // The tap is given in screen coordinates, 2 px inside the control's top-left corner, so
        // the layer has to map it back through the dialog's offset; only an up event is sent.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
        assertTrue(ModuleHost.await(() -> button("隐藏预览") != null));
        button("隐藏预览").performClick();
        assertTrue(ModuleHost.await(() -> close.getVisibility() == View.GONE));
        // Only the tapped control is hidden; its sibling in the same dialog stays visible.
        assertEquals(View.VISIBLE, more.getVisibility());
    }

    @Test
    public void popupRuleClosesTheDialogItMatches() throws Throwable {
        data.nativeRule(TARGET, "领取红包", "", "popup", "");
        Target target = open();
        android.app.Dialog popup = new android.app.Dialog(target);
        TextView offer = new TextView(target);
        offer.setText("领取红包");
        popup.setContentView(offer);
        popup.show();
        View window = popup.getWindow().getDecorView();
        // The matched dialog's decor view goes GONE and its window stops taking touches, while the
        // activity's ad line, which this rule does not cover, stays visible.
        assertTrue(ModuleHost.await(() -> window.getVisibility() == View.GONE));
        int flags = ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).flags;
        assertTrue((flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.VISIBLE, target.ad.getVisibility());
    }

    @Test
    public void floatingPanelPreviewsThenSavesAHideRule() throws Throwable {
        data.setFlag("rulai_editor", true);
        Target target = open();
        assertTrue(ModuleHost.await(() -> button("隐藏预览") != null));
        button("隐藏预览").performClick();
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.GONE));
        assertEquals(0, data.hideRules().length());
        button("取消预览").performClick();
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.VISIBLE));
        button("隐藏").performClick();
        // Saved with the picked view's screen, path and class; the provider serves it at once.
        assertTrue(ModuleHost.await(() -> "已保存，当前应用即时生效".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        org.json.JSONObject saved = data.hideRules().getJSONObject(0);
        assertEquals(Target.class.getName(), saved.getString("activity"));
        assertEquals(TextView.class.getName(), saved.getString("class"));
        target.ad.setVisibility(View.VISIBLE);
        assertTrue(ModuleHost.await(() -> target.ad.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, target.neighbour.getVisibility());
    }

    @Test
    public void configGrantAddsOnlyAnotherCallingAppToTheScope() {
        ActivityController<ConfigGrantActivity> grant = Robolectric.buildActivity(ConfigGrantActivity.class);
        // Caller component and package are set before create(), because the grant reads them
        // during onCreate.
        shadowOf(grant.get()).setCallingActivity(new ComponentName(TARGET, TARGET + ".Main"));
        shadowOf(grant.get()).setCallingPackage(TARGET);
        grant.create();
        assertEquals(Activity.RESULT_OK, shadowOf(grant.get()).getResultCode());
        assertTrue(grant.get().isFinishing());
        assertTrue(data.packages("rulai_scope").contains(TARGET));

        // With no caller at all, the grant still finishes but returns RESULT_CANCELED.
        ActivityController<ConfigGrantActivity> uncalled = Robolectric.buildActivity(ConfigGrantActivity.class).create();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(uncalled.get()).getResultCode());
        assertTrue(uncalled.get().isFinishing());
    }

    @Test
    public void systemSideOpensTheCopyScreenOnlyWhileOtpCopyIsOn() {
        // Registers the provider under the authority the system-side code reads the flag from; the
        // first broadcast, sent with the flag off, must start nothing.
        Robolectric.setupContentProvider(OtpConfigProvider.class, "io.github.example.adzen.otp");
        XC_LoadPackage.LoadPackageParam system = new XC_LoadPackage.LoadPackageParam();
        // Setting both packageName and processName to "android" sends the entry down its
        // system-side path.
        system.packageName = system.processName = "android";
        new LegacyEntry().handleLoadPackage(system);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("io.github.k7767c.adzen.OTP_COPY").putExtra("code", "482913"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same broadcast after the flag is turned on must open the copy screen and pass the
        // code through unchanged.
        data.setFlag("code", true);
        app.sendBroadcast(new Intent("io.github.k7767c.adzen.OTP_COPY").putExtra("code", "482913"));
        idle();
        Intent copy = shadowOf(app).getNextStartedActivity();
        assertEquals(OtpCopyActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals("482913", copy.getStringExtra("code"));
    }

    /**
     * Queries the provider's URI for TARGET and, reading column 4 as the mode and column 1 as the
     * text, returns true at the first hide row whose text matches; try-with-resources closes the
     * cursor.
     */
    private static boolean served(String text) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                RulaiProvider.BASE.buildUpon().appendPath(TARGET).build(), null, null, null, null)) {
            while (cursor.moveToNext()) {
                if ("hide".equals(cursor.getString(4)) && text.equals(cursor.getString(1))) return true;
            }
            return false;
        }
    }

    private static Button button(String text) {
        // Walks the view tree of every window and returns the first Button whose text matches
        // exactly, or null; callers poll it because the panel appears asynchronously.
        for (View root : android.view.inspector.WindowInspector.getGlobalWindowViews()) {
            for (View view : OverlayTweaks.views(java.util.List.of(root))) {
                if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
            }
        }
        return null;
    }
}
