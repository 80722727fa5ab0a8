/*
 * Converts an already parsed GKD subscription tree of maps and lists into Rule objects, counting
 * every rule it cannot express and why. convert checks the root, counts each global-group rule as
 * skipped, then walks apps, their groups and each group's rules. It expands string and
 * single-object shorthand before handing each rule to add. add reads every setting from the rule
 * first and the group second, builds a GkdCondition, and either appends a Rule or records a skip
 * reason. One instance holds converted, skipped and reasons for a single convert call, and an app,
 * group or rule of the wrong shape throws out of convert instead of being skipped.
 */
package io.github.k7767c.adzen.engine;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 只接受可以无损表达字段、层级和判定语义的 GKD 规则；前置链和其他无法等价表达的条件直接跳过。 */
public final class GkdSubscription {
    /**
     * Keys a group may carry; any other key makes add skip each of the group's rules separately,
     * so one unknown group key adds one skip per rule.
     */
    private static final Set<String> GROUP_FIELDS = Values.set(
            "key", "name", "desc", "enable", "rules", "actionCd", "actionMaximum", "action",
            "fastQuery", "quickFind", "snapshotUrls", "exampleUrls", "excludeSnapshotUrls",
            "activityIds", "excludeActivityIds", "matchTime", "matchDelay", "resetMatch",
            "excludeMatches", "categoryKeys", "order", "priorityTime", "forcedTime", "ignoreGlobalGroupMatch");
    /**
     * Keys a rule may carry, checked in add together with GROUP_FIELDS; unlike that set it lacks
     * categoryKeys and ignoreGlobalGroupMatch, so a rule with either key is skipped.
     */
    private static final Set<String> RULE_FIELDS = Values.set(
            "key", "name", "desc", "enable", "matches", "actionCd", "actionMaximum", "action", "fastQuery",
            "quickFind", "snapshotUrls", "exampleUrls", "excludeSnapshotUrls", "activityIds",
            "excludeActivityIds", "matchTime", "matchDelay", "resetMatch", "excludeMatches", "order",
            "priorityTime", "forcedTime");

    /**
     * skipped always equals the sum of the counts in reasons, because skip is the only place
     * either changes and it raises both by one.
     */
    public record Result(List<Rule> rules, int skipped, Map<String, Integer> reasons) { }
    private int skipped;
    private final List<Rule> converted = new ArrayList<>();
    private final Map<String, Integer> reasons = new LinkedHashMap<>();

    private void skip(String reason) { skipped++; reasons.merge(reason, 1, Integer::sum); }

    /**
     * Throws IllegalArgumentException when the root is not a map or holds neither apps nor
     * globalGroups as a list.
     */
    @SuppressWarnings("unchecked")
    public static Result convert(Object input) {
        Map<String, Object> root = object(input);
        // Only one of the two needs to be a list; if the other is present but not a list, array
        // rejects it further down.
        if (!(root.get("apps") instanceof List<?>) && !(root.get("globalGroups") instanceof List<?>)) {
            throw new IllegalArgumentException("不是有效的 GKD 订阅");
        }
        GkdSubscription subscription = new GkdSubscription();
        // Global groups are not converted, but each must still be a map, and each of its rules
        // adds one skip.
        if (root.containsKey("globalGroups")) for (Object groupValue : array(root.get("globalGroups"))) {
            Map<String, Object> group = object(groupValue);
            for (Object ignored : ruleItems(group.getOrDefault("rules", Values.list()))) subscription.skip("跨应用全局规则尚不支持");
        }
        for (Object appValue : array(root.getOrDefault("apps", Values.list()))) {
            Map<String, Object> app = object(appValue);
            // A missing or non-string id leaves the package name empty rather than failing.
            String packageName = app.get("id") instanceof String id ? id : "";
            // Any app key beyond these four causes every rule in the app to be skipped, before the
            // rule's own shape is checked.
            boolean plainCondition = app.keySet().stream().allMatch(Values.set("id", "name", "groups", "enable")::contains);
            int groupIndex = 0;
            for (Object groupValue : array(app.getOrDefault("groups", Values.list()))) {
                Map<String, Object> group = object(groupValue);
                int ruleIndex = 0;
                for (Object ruleValue : ruleItems(group.getOrDefault("rules", Values.list()))) {
                    // A bare string rule is shorthand for a map whose only entry is matches set to
                    // that string.
                    Object normalized = ruleValue instanceof String selector ? Collections.singletonMap("matches", selector) : ruleValue;
                    if (!plainCondition) { subscription.skip("应用级条件尚不支持或已停用"); continue; }
                    // Only an explicit false disables the app; a missing or non-boolean enable
                    // counts as on.
                    subscription.add(packageName, group, object(normalized), groupIndex, ruleIndex, !Boolean.FALSE.equals(app.get("enable")));
                    // ruleIndex advances for every rule passed to add, whether converted or not,
                    // so the fallback key in stableKey reflects the rule's position in its group.
                    ruleIndex++;
                }
                groupIndex++;
            }
        }
        return new Result(Values.copy(subscription.converted), subscription.skipped, Collections.unmodifiableMap(subscription.reasons));
    }

    /**
     * Every failure inside is recorded through skip, so one bad rule never stops the rest of the
     * conversion.
     */
    private void add(String packageName, Map<String, Object> group, Map<String, Object> rule, int groupIndex, int ruleIndex, boolean appEnabled) {
        if (!GROUP_FIELDS.containsAll(group.keySet()) || !RULE_FIELDS.containsAll(rule.keySet())) { skip("前置关系、共享次数、延迟动作或其他条件尚不支持"); return; }
        // The action comes from the rule, else the group, else defaults to click; any other action
        // is skipped.
        if (!"click".equals(rule.getOrDefault("action", group.getOrDefault("action", "click")))) { skip("仅支持点击操作"); return; }
        Object selectorValue = rule.get("matches");
        // A list of exactly one selector is unwrapped; an empty or longer list becomes null and is
        // skipped below as a multi-node condition.
        if (selectorValue instanceof List<?> list) selectorValue = list.size() == 1 ? list.get(0) : null;
        if (!(selectorValue instanceof String selectorText)) { skip("多节点条件尚不支持"); return; }
        String nodeSelector = selectorText.trim();
        try {
            List<String> activityIds = GkdCondition.strings(rule.getOrDefault("activityIds", group.get("activityIds")));
            List<String> excludedActivities = GkdCondition.strings(rule.getOrDefault("excludeActivityIds", group.get("excludeActivityIds")));
            // A non-numeric value makes integer throw, and a fraction such as 1.5 makes
            // longValueExact throw ArithmeticException; both land in the catch below.
            long matchTime = integer(rule.getOrDefault("matchTime", group.getOrDefault("matchTime", 0)));
            long matchDelay = integer(rule.getOrDefault("matchDelay", group.getOrDefault("matchDelay", 0)));
            String resetMatch = String.valueOf(rule.getOrDefault("resetMatch", group.getOrDefault("resetMatch", "app")));
            GkdCondition condition = new GkdCondition(
                    packageName, nodeSelector, activityIds, excludedActivities, matchTime,
                    matchDelay, resetMatch, GkdCondition.strings(rule.getOrDefault("excludeMatches", group.get("excludeMatches"))));
            String text = condition.exact("text");
            String viewId = condition.exact("id");
            // With no id but a vid, the full resource id is built from the package: package
            // com.example with vid close gives com.example:id/close.
            if (viewId.isEmpty() && !condition.exact("vid").isEmpty()) viewId = packageName + ":id/" + condition.exact("vid");
            // Over-long text or view id is dropped to empty rather than shortened.
            if (text.length() > 160) text = "";
            if (viewId.length() > 256) viewId = "";
            // The interval never goes below 1000: an actionCd of 300 becomes 1000, and a missing
            // one defaults to 1000.
            long interval = Math.max(1000, integer(rule.getOrDefault("actionCd", group.getOrDefault("actionCd", 1000))));
            // A value beyond int range makes toIntExact throw ArithmeticException, which is
            // recorded as a skip.
            int limit = Math.toIntExact(integer(rule.getOrDefault("actionMaximum", group.getOrDefault("actionMaximum", 1))));
            String name = String.valueOf(rule.getOrDefault("name", group.getOrDefault("name", "GKD 规则")));
            if (name.trim().isEmpty()) name = "GKD 规则";
            if (name.length() > 120) name = name.substring(0, 120);
            // The id hashes package, group key or group index, rule key or rule index, and
            // selector, so identical inputs give the same id on every conversion and repeats are
            // caught below.
            String stableKey = packageName + "|" + group.getOrDefault("key", groupIndex) + "|"
                    + rule.getOrDefault("key", ruleIndex) + "|" + nodeSelector;
            // The rule is enabled only when none of app, group or rule sets enable to false.
            Rule converted = new Rule("gkd:" + digest(stableKey), packageName, name, text, viewId, appEnabled
                    && !Boolean.FALSE.equals(group.get("enable")) && !Boolean.FALSE.equals(rule.get("enable")),
                    interval, limit, false, condition);
            // The cap is checked after the rule is built, so once 1000 are kept every later valid
            // rule is skipped with this reason.
            if (this.converted.size() >= 1000) { skip("超过 1000 条转换上限"); return; }
            if (this.converted.stream().anyMatch(existing -> existing.id().equals(converted.id()))) { skip("重复规则"); return; }
            this.converted.add(converted);
        } catch (IllegalArgumentException | ArithmeticException error) {
            // A null message, as thrown by integer for a non-number, falls back to a generic
            // reason.
            skip(error.getMessage() == null ? "规则字段不受支持" : error.getMessage());
        }
    }

    /**
     * Accepts only whole Number values that fit a long: 7 and 7.0 give 7, while 7.5 or a value
     * past long range throws ArithmeticException, and a Double NaN or infinity fails BigDecimal
     * parsing with NumberFormatException.
     */
    private static long integer(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException();
        return new BigDecimal(value.toString()).longValueExact();
    }
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) { if (value instanceof Map<?, ?> map) return (Map<String, Object>) map; throw new IllegalArgumentException("GKD 对象格式无效"); }
    @SuppressWarnings("unchecked")
    private static List<?> array(Object value) { if (value instanceof List<?> list) return list; throw new IllegalArgumentException("GKD 规则列表格式无效"); }

    /** GKD 允许字符串/单个对象作为组简写；这些数据在使用前必须统一展开。 */
    @SuppressWarnings("unchecked")
    private static List<?> ruleItems(Object value) { return value instanceof String || value instanceof Map<?, ?> ? Values.list(value) : array(value); }
    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex digits; every Java platform must
     * provide SHA-256, so the checked exception becomes an AssertionError.
     */
    private static String digest(String value) { try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder output = new StringBuilder(); for (byte one : bytes) output.append(String.format(Locale.ROOT, "%02x", one & 255)); return output.toString(); } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); } }
}
