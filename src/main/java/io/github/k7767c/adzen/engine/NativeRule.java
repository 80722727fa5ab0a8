package io.github.k7767c.adzen.engine;

import java.util.Set;

/**
 * A view rule for the Xposed side: mode hide, show, text (replacement is the new text) or popup
 * (replacement is a RulaiPopupTarget spec). A view matches when every non-empty field of the rule
 * equals the view's.
 */
public record NativeRule(String id, String packageName, String text, String viewId, String mode,
    String replacement, String activityName, String viewPath, String className) {
  private static final Set<String> MODES = Set.of("hide", "show", "text", "popup");

  public NativeRule {
    text = text == null ? "" : text;
    viewId = viewId == null ? "" : viewId;
    replacement = replacement == null ? "" : replacement;
    activityName = activityName == null ? "" : activityName;
    viewPath = viewPath == null ? "" : viewPath;
    className = className == null ? "" : className;
    if (mode == null || !MODES.contains(mode)) throw new IllegalArgumentException("不支持的屏蔽方式");
    if (text.isEmpty() && viewId.isEmpty() && viewPath.isEmpty())
      throw new IllegalArgumentException("控件文字和资源 ID 至少填写一项");
  }

  public NativeRule(String id, String packageName, String text, String viewId, String mode,
      String replacement) {
    this(id, packageName, text, viewId, mode, replacement, "", "", "");
  }

  /** Called by StableViewRules through reflection. */
  public boolean matches(String label, String viewId, String activityName, String windowPath,
      String className) {
    return same(text, label) && same(this.viewId, viewId) && same(this.activityName, activityName)
        && same(viewPath, windowPath) && same(this.className, className);
  }

  private static boolean same(String rule, String view) {
    return rule.isEmpty() || rule.equals(view);
  }
}
