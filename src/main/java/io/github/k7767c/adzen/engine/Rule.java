package io.github.k7767c.adzen.engine;

/**
 * One auto-skip rule. packageName "*" applies to every app. text and viewId must both match when
 * both are set; matchDescription lets the text match the content description. A gkd condition,
 * when present, decides the match on its own. The constructor refuses values it cannot run, with a
 * message for the user.
 */
public record Rule(String id, String packageName, String title, String text, String viewId,
    boolean enabled, long cooldownMillis, int limitPerSession, boolean matchDescription,
    GkdCondition gkd, NativeRule nativeRule) {
  public Rule {
    if (id == null || id.isBlank() || id.length() > 200) throw new IllegalArgumentException("规则标识无效");
    if (packageName == null || !packageName.equals("*")
        && !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
      throw new IllegalArgumentException("应用包名无效");
    if (title == null || title.isBlank() || title.length() > 120)
      throw new IllegalArgumentException("规则名称需为 1–120 个字符");
    if (text == null || text.length() > 160) throw new IllegalArgumentException("控件文字最多 160 个字符");
    if (viewId == null || viewId.length() > 256) throw new IllegalArgumentException("资源 ID 最多 256 个字符");
    if (text.isBlank() && viewId.isBlank() && gkd == null)
      throw new IllegalArgumentException("控件文字和资源 ID 至少填写一项");
    if (cooldownMillis < 0 || cooldownMillis > 86_400_000L)
      throw new IllegalArgumentException("冷却时间需在 0 秒到 24 小时之间");
    if (limitPerSession < 1 || limitPerSession > 100)
      throw new IllegalArgumentException("每次进入应用的点击次数需在 1–100 之间");
  }

  public Rule(String id, String packageName, String title, String text, String viewId,
      boolean enabled, long cooldownMillis, int limitPerSession, boolean matchDescription,
      GkdCondition gkd) {
    this(id, packageName, title, text, viewId, enabled, cooldownMillis, limitPerSession,
        matchDescription, gkd, null);
  }

  public Rule(String id, String packageName, String title, String text, String viewId,
      boolean enabled, long cooldownMillis, int limitPerSession, boolean matchDescription) {
    this(id, packageName, title, text, viewId, enabled, cooldownMillis, limitPerSession,
        matchDescription, null, null);
  }

  public Rule withEnabled(boolean value) {
    return new Rule(id, packageName, title, text, viewId, value, cooldownMillis, limitPerSession,
        matchDescription, gkd, nativeRule);
  }
}
