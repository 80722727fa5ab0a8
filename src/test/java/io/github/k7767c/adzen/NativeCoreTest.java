/*
 * Checks three boolean matchers of NativeCore. selectors compares a rule's text, view id, activity
 * and class with a view's. path compares a recorded view path with a live one. alipay recognises
 * one app-specific hide rule. Each case moves one input away from a matching case to show which
 * argument decides the result.
 */
package io.github.k7767c.adzen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The real libadzen_core, loaded through NativeCore.load() from java.library.path. It runs in the
 * Robolectric sandbox like the module tests, since a JVM loads a library in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    private static final String ACTIVITY = "com.example.MainActivity";
    private static final String BUTTON = "android.widget.Button";

    @Test
    public void selectorsNeedEveryGivenFieldToMatch() {
        // The first four arguments are the rule's text, view id, activity and class; the last four
        // are the view's, in the same order.
        assertTrue(NativeCore.selectors("跳过", "app:id/skip", ACTIVITY, BUTTON, "跳过", "app:id/skip", ACTIVITY, BUTTON));
        // Empty rule fields are not checked, so an all-empty rule matches any view.
        assertTrue(NativeCore.selectors("", "", "", "", "跳过", "app:id/skip", ACTIVITY, BUTTON));
        String[] rule = {"跳过", "app:id/skip", ACTIVITY, BUTTON};
        // Appending x to any single view field makes the match fail, so every non-empty rule field
        // must match.
        for (int field = 0; field < 4; field++) {
            String[] view = rule.clone();
            view[field] = view[field] + "x";
            assertFalse("field " + field, NativeCore.selectors(rule[0], rule[1], rule[2], rule[3], view[0], view[1], view[2], view[3]));
        }
    }

    @Test
    public void pathNamesTheRecordedViewOnly() {
        // Identical paths match even with no activity or class given.
        assertTrue(NativeCore.path("w1r0n1:0/3/1", "w1r0n1:0/3/1", "hide", "", "", false));
        // A different last index in the slash-separated chain fails.
        assertFalse(NativeCore.path("w1r0n1:0/3/1", "w1r0n1:0/3/2", "hide", ACTIVITY, BUTTON, true));
        // A different number after w fails even when everything else agrees.
        assertFalse(NativeCore.path("w1r0n1:0/3/1", "w2r0n1:0/3/1", "hide", ACTIVITY, BUTTON, true));
        // The activity's own window may change its place among windows of its type.
        assertTrue(NativeCore.path("w1r0n1:0/3/1", "w1r1n2:0/3/1", "hide", ACTIVITY, BUTTON, true));
        // With the last argument false, the same pair that matched above now fails.
        assertFalse(NativeCore.path("w1r0n1:0/3/1", "w1r1n2:0/3/1", "hide", ACTIVITY, BUTTON, false));
        // The allowance also needs a non-empty activity argument.
        assertFalse(NativeCore.path("w1r0n1:0/3/1", "w1r1n2:0/3/1", "hide", "", BUTTON, true));
        // An empty recorded path does not match an empty live path.
        assertFalse(NativeCore.path("", "", "hide", ACTIVITY, BUTTON, true));
    }

    @Test
    public void alipayKnowsOnlyTheLicaiTabRule() {
        String tab = "com.alipay.android.launcher.tab.TabWidgetItemView";
        String launcher = "com.eg.android.AlipayGphone.AlipayLogin";
        // The rule is recognised both with the launcher activity and path given and, on the next
        // line, with both empty.
        assertTrue(NativeCore.alipay("com.eg.android.AlipayGphone", "hide", launcher, launcher, tab, "理财", "", "w1r0n1:0/1"));
        assertTrue(NativeCore.alipay("com.eg.android.AlipayGphone", "hide", "", launcher, tab, "理财", "", ""));
        // A different package, a different current activity or an action other than hide is
        // refused.
        assertFalse(NativeCore.alipay("com.example.other", "hide", "", launcher, tab, "理财", "", ""));
        assertFalse(NativeCore.alipay("com.eg.android.AlipayGphone", "hide", "other.Activity", launcher, tab, "理财", "", ""));
        assertFalse(NativeCore.alipay("com.eg.android.AlipayGphone", "show", "", launcher, tab, "理财", "", ""));
    }
}
