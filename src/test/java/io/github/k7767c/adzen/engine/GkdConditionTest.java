package io.github.k7767c.adzen.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GkdConditionTest {
    private static final String APP = "com.example.app";

    @Test
    public void quotedSelectorParsesAndRoundTripsThroughJson5() {
        String selector = "*[className=" + JSONObject.quote("android.widget.TextView") + "][id=\"com.example.app:id\\/close\"]"
                + "[text=\"a\\/b \\u8df3\"][clickable=true][childCount<2]";
        GkdCondition condition = new GkdCondition(APP, selector, List.of(".Main"), List.of(), 1500, 0, "app",
                List.of("TextView[text^=\"登录\"]"));
        assertEquals("a/b 跳", condition.exact("text"));
        assertEquals(APP + ":id/close", condition.exact("id"));
        WindowSnapshot.Target target = new WindowSnapshot.Target(0, "a/b 跳", "", APP + ":id/close",
                0, 0, 10, 10, true, "android.widget.TextView", 0);
        WindowSnapshot window = new WindowSnapshot(APP, 100, 100, List.of(target));
        assertTrue(condition.matches(window, target, APP + ".Main", 100));

        @SuppressWarnings("unchecked")
        Map<String, Object> parsed = (Map<String, Object>) Json5.parse(new JSONObject(condition.toMap()).toString());
        GkdCondition copy = GkdCondition.fromMap(APP, parsed);
        assertEquals(condition.toMap(), copy.toMap());
        assertTrue(copy.matches(window, target, APP + ".Main", 100));
        assertFalse(copy.matches(window, target, APP + ".Main", 2000));
    }

    @Test
    public void refusesWhatASnapshotCannotCheck() {
        assertEquals("多节点条件尚不支持", assertThrows(IllegalArgumentException.class, () ->
                new GkdCondition(APP, "[text=\"跳过\"] > [id=\"x\"]", List.of(), List.of(), 0, 0, "app", List.of())).getMessage());
        assertEquals("选择器属性或运算符尚不支持", assertThrows(IllegalArgumentException.class, () ->
                new GkdCondition(APP, "[text.length<3]", List.of(), List.of(), 0, 0, "app", List.of())).getMessage());
        assertEquals("选择器属性或运算符尚不支持", assertThrows(IllegalArgumentException.class, () ->
                new GkdCondition(APP, "[text=\"a\" || text=\"b\"]", List.of(), List.of(), 0, 0, "app", List.of())).getMessage());
        assertThrows(IllegalArgumentException.class, () ->
                new GkdCondition(APP, "[text=\"a\"]", List.of(), List.of(), 0, 0, "match", List.of()));
    }
}
