package io.github.k7767c.adzen;

import io.github.k7767c.adzen.engine.FactoryRules;
import io.github.k7767c.adzen.engine.Rule;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class SkipLog {
    static final String AUTOMATIC = "@automatic";

    private SkipLog() {}

    static String source(LocalData data, String ruleId) {
        if (AUTOMATIC.equals(ruleId)) return "自动识别";
        if (FactoryRules.find(ruleId) != null) return "默认规则";
        for (Rule rule : data.rules()) {
            if (rule.id().equals(ruleId)) return data.isSubscriptionRule(rule) ? "订阅规则" : "本地规则";
        }
        return "未知来源";
    }

    static String source(JSONObject item) {
        String value = item.optString("ruleSource");
        if (!value.isEmpty()) return value;
        if (item.optBoolean("automatic", false)) return "自动识别";
        if (FactoryRules.find(item.optString("ruleId")) != null) return "默认规则";
        return "旧记录未保存";
    }

    static String action(JSONObject item) {
        return switch (item.optString("action")) {
            case "click" -> "click（控件点击）";
            case "gesture" -> "gesture（坐标手势）";
            default -> "旧记录未保存";
        };
    }

    /** 为历史条目找回规则主键：同包或默认规则中标题相同且唯一的规则；无候选或多个候选时返回空串。 */
    static String focusId(LocalData data, JSONObject item) {
        String saved = item.optString("ruleId");
        if (!saved.isEmpty()) return saved;
        if (item.optBoolean("automatic", false)) return AUTOMATIC;
        if ("extension".equals(item.optString("kind"))) return "";
        String packageName = item.optString("package");
        String name = item.optString("rule");
        Set<String> matches = new HashSet<>();
        for (Rule rule : data.executionRules()) {
            if ((packageName.equals(rule.packageName()) || FactoryRules.find(rule.id()) != null)
                    && name.equals(rule.title())) matches.add(rule.id());
        }
        return matches.size() == 1 ? matches.iterator().next() : "";
    }
}
