/*
 * Drives the 如来 pages of HomeActivity only through the app's own views: turning the feature on,
 * asking the framework for scope, listing and filtering rules, and editing and deleting them. It
 * also covers a hide intent that opens a prefilled editor, the overflow menu's sync and clear
 * actions, and the notification and tile that switch the editor. State is set up through LocalData
 * before the page opens and read back from it afterwards. rulaiPage decides the route: with intent
 * extras the activity opens straight onto the editor, and without them it navigates through two
 * described controls.
 */
package io.github.k7767c.adzen;

import static io.github.k7767c.adzen.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.quicksettings.Tile;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The 如来 pages (13, 20) of HomeActivity and the editor toggle, driven through the app's own views. */
@RunWith(RobolectricTestRunner.class)
public class RulaiPagesTest {
    /**
     * The one app installed for the scope picker, and the package most rules here are stored
     * under.
     */
    private static final String APP = "com.example.news";
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalData data = new LocalData(context);

    @Test
    public void switchTurnsRulaiOnAndScopeRowAsksTheFramework() throws Exception {
        installApp(APP, 10150, null);
        // A bound framework service gives the scope request something to answer; die() in the
        // finally block unbinds it even when an assertion fails, so it cannot leak into later
        // tests.
        XposedService framework = new XposedService();
        XposedServiceHelper.bind(framework);
        try {
            HomeActivity activity = rulaiPage(null);
            Switch master = (Switch) find(activity, "启用如来");
            master.performClick();
            // A single click on the master switch must turn on both the feature flag and the
            // editor flag.
            assertTrue(data.flag("rulai", false) && data.flag("rulai_editor", false));

            find(activity, "选择需要屏蔽生效的应用，由 LSPosed 确认添加。").performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = first(picker.getWindow().getDecorView(), ListView.class);
            // Finds the row by scanning the adapter items for the package name instead of assuming
            // a position; row stays -1 if the app is not listed.
            int row = -1;
            for (int index = 0; index < list.getAdapter().getCount(); index++)
                if (list.getAdapter().getItem(index).toString().contains(APP)) row = index;
            assertTrue(row >= 0);
            list.performItemClick(null, row, row);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String approved = "作用域已批准：" + APP + "。请重新启动目标应用进程后使用屏蔽，无需重启手机。";
            waitFor(() -> approved.equals(ShadowToast.getTextOfLatestToast()));
            // After approval the framework's scope holds exactly APP, and the local scope list
            // records it too.
            assertEquals(List.of(APP), framework.getScope());
            assertTrue(data.packages("rulai_scope").contains(APP));
            assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), approved));
        } finally {
            XposedServiceHelper.die();
        }
    }

    @Test
    public void rulesPageListsFiltersEnablesDeletesAndShowsThumbnails() throws Exception {
        data.nativeRule(APP, "开屏广告", "", "hide", "");
        data.nativeRule(APP, "会员", "", "text", "已关闭");
        data.nativeRule("com.example.shop", "", "com.example.shop:id/banner", "hide", "");
        JSONArray rules = data.hideRules();
        // Attaches a Base64 thumbnail to the first rule in the stored JSON and writes it back, so
        // that rule shows a preview and the text rule shows the no-preview placeholder.
        rules.getJSONObject(0).put("thumbnail", thumbnail());
        data.setText("hide_rules", rules.toString());
        // Ids are read back after saving because LocalData assigns them.
        String hideId = rules.getJSONObject(0).getString("id"), textId = rules.getJSONObject(1).getString("id");

        HomeActivity activity = rulaiPage(null);
        // Rules are grouped by package: the shop rule gets its own row, and opening APP's row
        // shows its two rules in the heading count.
        assertNotNull(findDescribed(activity, "查看屏蔽应用规则 com.example.shop"));
        findDescribed(activity, "查看屏蔽应用规则 " + APP).performClick();
        idle();
        TextView heading = (TextView) OverlayTweaks.getFieldValue(activity, "heading");
        assertEquals("全部规则 (2)", heading.getText().toString());
        assertNotNull(findDescribed(activity, "控件预览 " + hideId));
        assertNotNull(findDescribed(activity, "控件暂无预览 " + textId));

        findDescribed(activity, "筛选屏蔽规则").performClick();
        // Filter item 3 narrows the list to text rules, so the heading drops to 1 and the hide
        // rule's row disappears.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        assertEquals("修改文字规则 (1)", heading.getText().toString());
        assertEquals(null, findDescribed(activity, "查看屏蔽规则 " + hideId));

        findDescribed(activity, "查看屏蔽规则 " + textId).performClick();
        idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) first(details.getWindow().getDecorView(), Switch.class)).setChecked(false);
        assertFalse(rule(textId).getBoolean("enabled"));
        // The neutral button asks for confirmation; confirming removes the rule, closes the
        // details dialog and leaves the filtered list empty with its message.
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, rule(textId));
        assertFalse(details.isShowing());
        assertEquals("修改文字规则 (0)", heading.getText().toString());
        assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), "没有符合筛选条件的规则"));
    }

    @Test
    public void hideIntentOpensThePrefilledEditorThatSavesTheRule() throws Exception {
        // With hide extras, rulaiPage returns straight after start, and the editor dialog is
        // already open and prefilled.
        HomeActivity activity = rulaiPage(new Intent().putExtra("hide_package", APP).putExtra("hide_text", "开屏广告")
                .putExtra("hide_id", APP + ":id/splash"));
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // EditTexts in view order: the first holds the text and the second the id.
        List<EditText> fields = OverlayTweaks.views(List.of(editor.getWindow().getDecorView())).stream()
                .filter(EditText.class::isInstance).map(EditText.class::cast).collect(Collectors.toList());
        assertEquals("开屏广告", fields.get(0).getText().toString());
        assertEquals(APP + ":id/splash", fields.get(1).getText().toString());
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        JSONObject saved = data.hideRules().getJSONObject(0);
        assertEquals(APP, saved.getString("package"));
        assertEquals("开屏广告", saved.getString("text"));
        assertEquals("hide", saved.getString("mode"));
        assertEquals("全部规则 (1)", ((TextView) OverlayTweaks.getFieldValue(activity, "heading")).getText().toString());

        // The same selection again is refused and the editor stays open.
        activity.onNewIntent(new Intent().putExtra("hide_package", APP).putExtra("hide_text", "开屏广告")
                .putExtra("hide_id", APP + ":id/splash"));
        // A second request with identical extras opens a new editor; saving it is refused with a
        // toast, the dialog stays open and the rule count stays at 1.
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("同一操作的选择条件已存在，请先删除旧规则", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
        assertEquals(1, data.hideRules().length());
    }

    @Test
    public void menuSyncsRulesToTheModuleAndClearsThem() throws Exception {
        data.nativeRule(APP, "开屏广告", "", "hide", "");
        HomeActivity activity = rulaiPage(null);
        findDescribed(activity, "更多操作").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The action run by id 703 must end with the sync toast and add APP, which has a rule, to
        // the local scope.
        menu.getMenu().performIdentifierAction(703, 0);
        waitFor(() -> "规则已同步到Xposed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(data.packages("rulai_scope").contains(APP));

        findDescribed(activity, "更多操作").performClick();
        // Id 702 asks for confirmation; after it no rules remain and the empty-state text appears.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(702, 0);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, data.hideRules().length());
        assertNotNull(PageExtras.findTextView(activity.getWindow().getDecorView(), "暂无应用规则，请在目标应用中点选控件添加"));
    }

    @Test
    public void notificationAndTileToggleTheEditor() throws Exception {
        HomeActivity activity = rulaiPage(null);
        ((Switch) find(activity, "启用如来")).performClick();
        idle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification is fetched by the id the app posts it under; after a content-intent tap
        // it is looked up under the same id again with the other text.
        Notification shown = shadowOf(manager).getNotification(29301);
        assertEquals("编辑已开启，点击退出编辑", shadowOf(shown).getContentText().toString());

        shown.contentIntent.send();
        idle();
        assertFalse(data.flag("rulai_editor", true));
        assertEquals("编辑已退出，点击进入编辑", shadowOf(shadowOf(manager).getNotification(29301)).getContentText().toString());

        RulaiTile tile = Robolectric.buildService(RulaiTile.class).create().get();
        // A tile click turns the editor back on and reports the tile as active.
        tile.onClick();
        assertTrue(data.flag("rulai_editor", false));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    private HomeActivity rulaiPage(Intent extras) {
        // The 1-pixel keep-alive hint (SettingsPagesTest) would cover the page's dialogs.
        markPixelHintShown(true);
        HomeActivity activity = startHome(extras).get();
        // With extras the intent itself opens the editor, so the navigation below is skipped.
        if (extras != null) return activity;
        findDescribed(activity, "悟空").performClick();
        idle();
        findDescribed(activity, "屏蔽 View").performClick();
        idle();
        return activity;
    }

    private static String thumbnail() {
        // A 48×36 bitmap is compressed as JPEG at quality 50 and Base64-encoded with NO_WRAP, so
        // the result has no line breaks inside the JSON string.
        Bitmap bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null once the id is gone, which is what the delete check relies on.
     */
    private JSONObject rule(String id) throws Exception {
        JSONArray rules = data.hideRules();
        for (int index = 0; index < rules.length(); index++)
            if (id.equals(rules.getJSONObject(index).getString("id"))) return rules.getJSONObject(index);
        return null;
    }

    private static View find(HomeActivity activity, String text) {
        View view = PageExtras.findTextView(activity.getWindow().getDecorView(), text);
        // The text is used as the assertion message, so a failed lookup names the missing label.
        assertNotNull(text, view);
        return view;
    }
}
