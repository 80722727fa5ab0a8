package io.github.k7767c.adzen.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DecisionEngineTest {
    private static final String APP = "com.example.app";

    private static WindowSnapshot.Target target(int token, String text, String desc, String id,
            int left, int top, int right, int bottom) {
        return new WindowSnapshot.Target(token, text, desc, id, left, top, right, bottom, true);
    }

    private static WindowSnapshot window(WindowSnapshot.Target... targets) {
        return new WindowSnapshot(APP, 1080, 2340, List.of(targets));
    }

    @Test
    public void picksTheSafeMatchingTargetAndKeepsCooldownAndLimit() {
        WindowSnapshot splash = window(
                target(0, "跳过", "", APP + ":id/skip", 0, 0, 1080, 2340),      // whole screen: unsafe
                target(1, "跳过", "", APP + ":id/other", 900, 300, 1040, 380),  // wrong id
                target(2, "跳过 ", "", APP + ":id/skip", 900, 100, 1040, 180));
        Rule rule = new Rule("local", APP, "跳过开屏", "跳过", APP + ":id/skip", true, 3000, 2, true);
        Rule disabled = new Rule("off", APP, "停用", "跳过", "", false, 0, 5, true);
        DecisionEngine engine = new DecisionEngine();

        DecisionEngine.Decision first = engine.decide(splash, "", List.of(disabled, rule), false, 0);
        assertEquals(2, first.target().token());
        assertEquals("local", first.ruleId());
        assertEquals(APP, first.packageName());
        assertFalse(first.automatic());
        assertNull(engine.decide(splash, "", List.of(rule), false, 1000));
        assertTrue(engine.reason().startsWith("冷却中"));
        assertEquals(2, engine.decide(splash, "", List.of(rule), false, 3500).target().token());
        assertNull(engine.decide(splash, "", List.of(rule), false, 7000));
        assertTrue(engine.reason().startsWith("已达每次进入的点击上限"));

        // Leaving the app and coming back is a new entry.
        engine.observe("com.android.launcher", "", 8000);
        assertEquals(2, engine.decide(splash, "", List.of(rule), false, 9000).target().token());
    }

    @Test
    public void rulesApplyInOrderWithDescriptionAndGkdConditions() {
        WindowSnapshot splash = window(
                target(0, "", "跳过", APP + ":id/a", 900, 100, 1040, 180),
                target(1, "关闭", "", APP + ":id/close", 900, 2000, 1040, 2080));
        Rule textOnly = new Rule("text", APP, "只看文字", "跳过", "", true, 1000, 1, false);
        Rule universal = new Rule("factory:x", "*", "通用", "跳过", "", true, 1000, 1, true);
        assertEquals("factory:x", new DecisionEngine().decide(splash, "", List.of(textOnly, universal), false, 0).ruleId());

        GkdCondition condition = new GkdCondition(APP, "[vid=\"close\"]", List.of(".Splash"), List.of(),
                2000, 500, "activity", List.of("[text=\"登录\"]"));
        Rule gkd = new Rule("gkd", APP, "关闭", "", "", true, 1000, 1, false, condition);
        DecisionEngine engine = new DecisionEngine();
        assertNull(engine.decide(splash, APP + ".Main", List.of(gkd), false, 0));            // other activity
        assertNull(engine.decide(splash, APP + ".Splash", List.of(gkd), false, 100));        // before matchDelay
        assertEquals(1, engine.decide(splash, APP + ".Splash", List.of(gkd), false, 700).target().token());
        engine.observe(APP, APP + ".Other", 800);
        assertNull(engine.decide(splash, APP + ".Splash", List.of(gkd), false, 4000));       // past matchTime
        WindowSnapshot login = window(splash.targets().get(1), target(2, "登录", "", "", 0, 0, 10, 10));
        engine.observe(APP, APP + ".Main", 5000);
        assertNull(engine.decide(login, APP + ".Splash", List.of(gkd), false, 5600));         // excluded
    }

    @Test
    public void detectFindsASplashSkipOnlyWhenOnAndWithoutOwnRules() {
        WindowSnapshot splash = window(
                target(0, "跳过", "", "", 400, 1100, 680, 1200),     // mid-screen: not a splash corner
                target(1, "5s 跳过", "", "", 880, 100, 1040, 180));
        assertNull(new DecisionEngine().decide(splash, "", List.of(), false, 0));
        DecisionEngine engine = new DecisionEngine();
        DecisionEngine.Decision found = engine.decide(splash, "", List.of(), true, 0);
        assertEquals(DecisionEngine.AUTOMATIC, found.ruleId());
        assertTrue(found.automatic());
        assertEquals(1, found.target().token());
        assertEquals(1, engine.decide(splash, "", List.of(), true, 1500).target().token());
        assertNull(engine.decide(splash, "", List.of(), true, 3000));                      // two per entry
        DecisionEngine late = new DecisionEngine();
        late.observe(APP, "", 0);
        assertNull(late.decide(splash, "", List.of(), true, 8001));                        // 8 s after entry
        Rule own = new Rule("own", APP, "停用的自有规则", "关闭", "", false, 1000, 1, true);
        assertNull(new DecisionEngine().decide(splash, "", List.of(own), true, 0));
    }
}
