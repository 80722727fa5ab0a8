/*
 * Exercises LocalData's rule store in the Robolectric application. Putting a rule with an existing
 * id replaces it, and local rules run ahead of the factory rules. Export, clear and import
 * round-trips the rules but brings them back disabled. Invalid rules are refused with their
 * message and nothing is stored. A JSON5 subscription is converted, and the rules it skips are
 * counted by reason.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.k7767c.adzen.engine.FactoryRules;
import io.github.k7767c.adzen.engine.GkdCondition;
import io.github.k7767c.adzen.engine.NativeRule;
import io.github.k7767c.adzen.engine.Rule;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDataRulesTest {
    private static final String APP = "com.example.app";
    private final LocalData data = new LocalData(RuntimeEnvironment.getApplication());

    @Test
    public void localRuleIsSavedEditedExportedAndImportedDisabled() throws Exception {
        data.put(new Rule("r1", APP, "跳过开屏", "跳过", "", true, 3000, 2, true));
        // Same id r1 as the rule just put, so put replaces it instead of adding a second one;
        // localRules() is later checked to hold only the edited version first.
        Rule edited = new Rule("r1", APP, "跳过开屏广告", "跳过", APP + ":id/skip", true, 5000, 1, true);
        data.put(edited);
        // A view rule as the floating editor captures it: GKD selector plus native hide rule.
        GkdCondition selector = new GkdCondition(APP, "*[className=\"android.widget.TextView\"][text="
                + JSONObject.quote("关闭/广告") + "]", List.of(APP + ".Splash"), List.of(), 0, 0, "activity", List.of());
        // This rule carries both a selector condition and a native hide rule, so the round trip
        // below checks that both survive export and import.
        Rule captured = new Rule("capture:1", APP, "弹窗快照", "关闭/广告", "", true, 2000, 1, true, selector,
                new NativeRule("capture:1", APP, "关闭/广告", "", "hide", "", APP + ".Splash", "w1:0/2",
                        "android.widget.TextView"));
        data.put(captured);
        assertEquals(edited, data.localRules().get(0));
        List<Rule> running = data.executionRules(APP);
        // The two local rules come first in put order and the factory rules follow, so with N
        // factory rules, running has N + 2 entries.
        assertEquals(List.of("r1", captured.id()), running.subList(0, 2).stream().map(Rule::id).toList());
        assertEquals(FactoryRules.all().size(), running.size() - 2);

        String exported = data.exportLocalRules();
        data.clearLocalRules();
        assertTrue(data.rules().isEmpty());
        // Import returns the number of rules read, 2 here, and stores them switched off; the
        // edited rule therefore comes back equal to edited.withEnabled(false).
        assertEquals(2, data.importRules(exported));
        assertEquals(edited.withEnabled(false), data.rules().get(0));
        Rule back = data.rules().get(1);
        assertFalse(back.enabled());
        assertEquals(captured.gkd().toMap(), back.gkd().toMap());
        assertEquals(captured.nativeRule(), back.nativeRule());
    }

    @Test
    public void invalidRuleIsRefusedWithItsMessage() throws Exception {
        assertEquals("控件文字和资源 ID 至少填写一项", assertThrows(IllegalArgumentException.class, () ->
                new Rule("r2", APP, "空规则", "", "", true, 3000, 2, true)).getMessage());
        // A file in the schema-1 export shape holding one rule whose package name is not a valid
        // package.
        String file = new JSONObject().put("schema", 1).put("rules", new org.json.JSONArray().put(new JSONObject()
                .put("id", "r3").put("package", "not a package").put("title", "坏包名").put("text", "跳过")
                .put("viewId", "").put("enabled", true).put("cooldownMillis", 3000).put("limitPerSession", 2))).toString();
        assertEquals("应用包名无效", assertThrows(IllegalArgumentException.class, () -> data.importRules(file)).getMessage());
        // The failed import stores nothing, not even the rules before the bad one.
        assertTrue(data.rules().isEmpty());
    }

    @Test
    public void gkdSubscriptionIsConvertedWithSkipReasons() throws Exception {
        // JSON5 text with a comment, unquoted keys, single quotes and trailing commas.
        String raw = "{ // GKD 订阅\n"
                + "  id: 1, name: 'test', version: 1,\n"
                + "  apps: [{ id: '" + APP + "', groups: [{ key: 1, name: '开屏广告', activityIds: '.Splash',\n"
                + "    rules: [\n"
                + "      { key: 0, matches: '[vid=\"skip\"][text^=\"跳过\"]', actionMaximum: 1 },\n"
                + "      { key: 1, matches: 'FrameLayout > [text=\"跳过\"]' },\n"
                + "    ] }] }],\n"
                + "}";
        // Of the group's two rules, one converts and is counted; the other uses the > combinator
        // across two nodes, so it is skipped and counted under its reason.
        assertEquals(1, data.subscription("https://example.com/gkd.json5", raw));
        JSONObject source = data.subscriptions().getJSONObject(0);
        assertEquals(1, source.getInt("skipped"));
        assertEquals(1, source.getJSONObject("skipReasons").getInt("多节点条件尚不支持"));
        Rule rule = data.rules().get(0);
        assertTrue(data.isSubscriptionRule(rule));
        assertTrue(rule.enabled());
        // vid="skip" becomes the package-qualified view id, and the relative activity id .Splash
        // becomes the full class name.
        assertEquals(APP + ":id/skip", rule.viewId());
        assertEquals(List.of(APP + ".Splash"), rule.gkd().toMap().get("activityIds"));
        // A subscription rule runs ahead of the factory rules for its package.
        assertEquals(rule, data.executionRules(APP).get(0));
    }
}
