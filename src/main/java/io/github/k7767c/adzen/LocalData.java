package io.github.k7767c.adzen;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.k7767c.adzen.engine.DecisionEngine;
import io.github.k7767c.adzen.engine.FactoryRules;
import io.github.k7767c.adzen.engine.GkdCondition;
import io.github.k7767c.adzen.engine.GkdSubscription;
import io.github.k7767c.adzen.engine.Hostnames;
import io.github.k7767c.adzen.engine.Json5;
import io.github.k7767c.adzen.engine.NativeRule;
import io.github.k7767c.adzen.engine.Rule;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalData {
  private final Context appContext;
  private final SharedPreferences data;
  private String cachedRulesJson;
  private Set<String> cachedRuleTargets = Set.of();
  private List<Rule> cachedRules = List.of();
  private String cachedSourcesJson;
  private Set<String> cachedPrefixes = Set.of();
  private String defaultsRaw;
  private JSONObject defaultsRead = new JSONObject();
  private String executionRaw;
  private String executionSources;
  private String executionDefaults;
  private Set<String> executionFactory = Set.of();
  private boolean executionExclusive;
  private final java.util.Map<String, List<Rule>> executionCache =
      new java.util.LinkedHashMap<>(64, .75F, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, List<Rule>> eldest) {
          return size() > 64;
        }
      };
  private static final Object PACKAGE_LOCK = new Object();

  SharedPreferences preferences() {
    return data;
  }

  String text(String key, String fallback) {
    return data.getString(key, fallback);
  }

  void setText(String key, String value) {
    data.edit().putString(key, value).apply();
  }

  LocalData(Context context) {
    appContext = context.getApplicationContext();
    data = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE);
    // Nothing here reads factory_edits. Any stored value is removed on open.
    if (data.contains("factory_edits")) data.edit().remove("factory_edits").apply();
  }

  boolean flag(String name, boolean fallback) {
    return data.getBoolean(name, fallback);
  }

  void setFlag(String name, boolean value) {
    data.edit().putBoolean(name, value).apply();
  }

  Set<String> packages(String key) {
    // The set from getStringSet must not be modified, so callers get a copy they can change.
    return new HashSet<>(data.getStringSet(key, Set.of()));
  }

  void packages(String key, Set<String> values) {
    synchronized (PACKAGE_LOCK) {
      data.edit().putStringSet(key, new HashSet<>(values)).apply();
    }
  }

  void addDefaultModuleWhitelist(java.util.Set<String> packages) {
    synchronized (PACKAGE_LOCK) {
      java.util.Set<String> seen = packages("default_lsp_whitelist_seen");
      java.util.Set<String> whitelist = packages("whitelist");
      boolean changed = false;
      // Each package is whitelisted only the first time it is seen. Once a user removes it, later
      // calls do not add it back.
      for (String packageName : packages)
        if (seen.add(packageName)) {
          whitelist.add(packageName);
          changed = true;
        }
      if (changed) data.edit().putStringSet("whitelist", whitelist)
          .putStringSet("default_lsp_whitelist_seen", seen).apply();
    }
  }

  synchronized List<Rule> rules() {
    String raw = data.getString("rules", "[]");
    if (!raw.equals(cachedRulesJson)) {
      try {
        // The raw string is recorded even when parsing fails. An unreadable value then gives an
        // empty list without being parsed again on every call.
        cachedRules = List.copyOf(decode(new JSONArray(raw)));
      } catch (JSONException | IllegalArgumentException ignored) {
        cachedRules = List.of();
      }
      java.util.Set<String> targets = new java.util.HashSet<>();
      for (Rule rule : cachedRules) targets.add(rule.packageName());
      cachedRuleTargets = java.util.Set.copyOf(targets);
      cachedRulesJson = raw;
    }
    return cachedRules;
  }

  List<Rule> factoryRules() {
    java.util.Set<String> disabled = packages("factory_disabled");
    java.util.ArrayList<Rule> rules = new java.util.ArrayList<>();
    for (FactoryRules.Spec spec : FactoryRules.all()) {
      rules.add(spec.rule(!disabled.contains(spec.id())));
    }
    return rules;
  }

  private JSONObject defaultAppRules() {
    try {
      return new JSONObject(text("default_app_rules", "{}"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  private synchronized JSONObject defaultsSnapshot() {
    String raw = text("default_app_rules", "{}");
    if (!raw.equals(defaultsRaw)) {
      try {
        defaultsRead = new JSONObject(raw);
      } catch (JSONException ignored) {
        defaultsRead = new JSONObject();
      }
      defaultsRaw = raw;
    }
    return defaultsRead;
  }

  private static JSONObject defaultsForApp() {
    JSONObject defaults = new JSONObject();
    try {
      for (FactoryRules.Spec spec : FactoryRules.all()) defaults.put(spec.id(), true);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return defaults;
  }

  List<Rule> factoryRules(String packageName) {
    JSONObject defaults = defaultsSnapshot().optJSONObject(packageName);
    List<Rule> result = new java.util.ArrayList<>();
    for (Rule rule : factoryRules()) {
      // A per-app value applies only for ids listed for that app. Others keep the global switch
      // from factory_disabled.
      if (defaults != null && defaults.has(rule.id()))
        rule = rule.withEnabled(defaults.optBoolean(rule.id(), rule.enabled()));
      result.add(rule);
    }
    return result;
  }

  synchronized void enableAppDefaults(String packageName) {
    // A name needs at least two dot-separated parts and must start with a letter. "a.b" passes,
    // "app" fails.
    if (packageName == null
        || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
      throw new IllegalArgumentException("应用包名无效");
    try {
      JSONObject defaults = defaultAppRules();
      // This replaces any existing per-app entry with all factory rules on.
      defaults.put(packageName, defaultsForApp());
      setText("default_app_rules", defaults.toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  synchronized void enableAppDefaults(java.util.Collection<String> packages) {
    JSONObject defaults = defaultAppRules();
    try {
      for (String packageName : packages) {
        if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
          throw new IllegalArgumentException("应用包名无效");
        defaults.put(packageName, defaultsForApp());
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (!packages.isEmpty()) setText("default_app_rules", defaults.toString());
  }

  /**
   * Whitelisted or disabled apps, and apps that already have an entry, are left alone.
   */
  void ensureAppDefaults(String packageName) {
    if (!packages("whitelist").contains(packageName)
        && !packages("disabled").contains(packageName)
        && !defaultsSnapshot().has(packageName)) enableAppDefaults(packageName);
  }

  synchronized void setAppDefault(String packageName, String ruleId, boolean enabled)
      throws JSONException {
    if (FactoryRules.find(ruleId) == null) throw new IllegalArgumentException("默认规则不存在");
    JSONObject defaults = defaultAppRules();
    JSONObject rules = defaults.optJSONObject(packageName);
    if (rules == null) rules = new JSONObject();
    rules.put(ruleId, enabled);
    defaults.put(packageName, rules);
    setText("default_app_rules", defaults.toString());
  }

  synchronized void ensureAppDefaults(java.util.Collection<String> packages) {
    JSONObject defaults = defaultAppRules();
    java.util.Set<String> whitelist = packages("whitelist");
    java.util.Set<String> disabled = packages("disabled");
    boolean changed = false;
    try {
      // Invalid package names are skipped here, unlike the single-package and list versions above,
      // which throw.
      for (String packageName : packages) if (!whitelist.contains(packageName)
          && !disabled.contains(packageName) && !defaults.has(packageName)
          && packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
        defaults.put(packageName, defaultsForApp());
        changed = true;
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (changed) setText("default_app_rules", defaults.toString());
  }

  private static JSONObject validateAppDefaults(JSONObject defaults) throws JSONException {
    // Up to 2000 apps are allowed, each with at most one entry per factory rule. Every value must
    // be a Boolean for a known factory id.
    if (defaults.length() > 2000) throw new IllegalArgumentException("应用默认规则过多");
    java.util.Iterator<String> packages = defaults.keys();
    while (packages.hasNext()) {
      String packageName = packages.next();
      if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
        throw new IllegalArgumentException("应用包名无效");
      JSONObject rules = defaults.getJSONObject(packageName);
      if (rules.length() > FactoryRules.all().size())
        throw new IllegalArgumentException("默认规则过多");
      java.util.Iterator<String> ids = rules.keys();
      while (ids.hasNext()) {
        String id = ids.next();
        if (FactoryRules.find(id) == null || !(rules.get(id) instanceof Boolean))
          throw new IllegalArgumentException("默认规则设置无效");
      }
    }
    return defaults;
  }

  List<Rule> executionRules() {
    return executionRules(null);
  }

  synchronized List<Rule> executionRules(String packageName) {
    List<Rule> custom = rules();
    // Defaults are seeded before the raw defaults string is read, so the cache fingerprint below
    // already includes this write.
    if (packageName != null && cachedRuleTargets.contains(packageName))
      ensureAppDefaults(packageName);
    String rawRules = text("rules", "[]");
    String rawSources = text("subscriptions", "[]");
    String rawDefaults = text("default_app_rules", "{}");
    java.util.Set<String> disabledFactory = packages("factory_disabled");
    boolean exclusive = flag("local_exclusive", false);
    // Every input is compared as its raw stored form. Any change to rules, sources, defaults,
    // disabled factory ids or the exclusive flag drops every cached list.
    if (!java.util.Objects.equals(rawRules, executionRaw)
        || !java.util.Objects.equals(rawSources, executionSources)
        || !java.util.Objects.equals(rawDefaults, executionDefaults)
        || !disabledFactory.equals(executionFactory) || exclusive != executionExclusive) {
      executionCache.clear();
      executionRaw = rawRules;
      executionSources = rawSources;
      executionDefaults = rawDefaults;
      executionFactory = disabledFactory;
      executionExclusive = exclusive;
    }
    String key = packageName == null ? "@all" : packageName;
    List<Rule> cached = executionCache.get(key);
    if (cached != null) return cached;
    java.util.Set<String> sources = subscriptionPrefixes();
    List<Rule> localRules = new java.util.ArrayList<>();
    List<Rule> subscriptionRules = new java.util.ArrayList<>();
    java.util.Set<String> localTargets = new java.util.HashSet<>();
    for (Rule rule : custom) {
      if (packageName != null && !packageName.equals(rule.packageName())) continue;
      // An id counts as a subscription rule only when its text up to and including the first ':'
      // is a known source prefix. "sffffffff:x" matches "sffffffff:", while an id with no colon is
      // always local.
      int index = rule.id().indexOf(':');
      if (index >= 0 && sources.contains(rule.id().substring(0, index + 1)))
        subscriptionRules.add(rule);
      else {
        localRules.add(rule);
        localTargets.add(rule.packageName());
      }
    }
    // Seeding an app's defaults can rewrite default_app_rules. Entries cached under the old
    // defaults are dropped, and the new string becomes the fingerprint.
    if (packageName != null && (!localRules.isEmpty() || !subscriptionRules.isEmpty())) {
      ensureAppDefaults(packageName);
      // apply() updates the in-memory preferences at once, so this read sees the value just
      // written.
      String newDefaults = text("default_app_rules", "{}");
      if (!newDefaults.equals(executionDefaults)) {
        executionCache.clear();
        executionDefaults = newDefaults;
      }
    }
    List<Rule> result = new java.util.ArrayList<>(localRules);
    // In exclusive mode, a subscription rule is dropped for any app that has at least one local
    // rule in this pass.
    for (Rule rule : subscriptionRules) if (!exclusive || !localTargets.contains(rule.packageName()))
      result.add(rule);
    // The result is ordered local rules, then subscription rules, then factory rules. A null
    // package yields the global factory switches without per-app overrides.
    result.addAll(packageName == null ? factoryRules() : factoryRules(packageName));
    List<Rule> immutable = Collections.unmodifiableList(result);
    executionCache.put(key, immutable);
    return immutable;
  }

  void resetFactoryRules() {
    data.edit().remove("factory_disabled").remove("factory_edits")
        .remove("default_app_rules").apply();
  }

  synchronized void put(Rule rule) throws JSONException {
    // Factory rules are never stored in "rules". Only their enabled state is kept, as membership
    // in factory_disabled, and other edits are dropped.
    if (FactoryRules.find(rule.id()) != null) {
      java.util.Set<String> disabled = packages("factory_disabled");
      if (rule.enabled()) disabled.remove(rule.id());
      else disabled.add(rule.id());
      packages("factory_disabled", disabled);
      return;
    }
    List<Rule> updated = new java.util.ArrayList<>(rules());
    updated.removeIf(current -> current.id().equals(rule.id()));
    // The same id is removed first, so replacing a rule at the 1000 limit still works, but adding
    // a new one fails.
    if (updated.size() >= 1000) throw new IllegalArgumentException("规则最多 1000 条");
    updated.add(rule);
    saveRules(updated);
  }

  synchronized void remove(String id) throws JSONException {
    if (FactoryRules.find(id) != null) {
      java.util.Set<String> disabled = packages("factory_disabled");
      disabled.add(id);
      packages("factory_disabled", disabled);
      return;
    }
    List<Rule> updated = new java.util.ArrayList<>(rules());
    updated.removeIf(current -> current.id().equals(id));
    saveRules(updated);
  }

  private void saveRules(List<Rule> updated) throws JSONException {
    data.edit().putString("rules", encode(updated).toString()).apply();
  }

  synchronized String exportRules() throws JSONException {
    return new JSONObject().put("schema", 1).put("rules", encode(rules())).toString(2);
  }

  /**
   * Prefixes are cached against the raw sources string. Sources with an empty prefix are ignored.
   */
  private synchronized java.util.Set<String> subscriptionPrefixes() {
    String raw = text("subscriptions", "[]");
    if (!raw.equals(cachedSourcesJson)) {
      java.util.Set<String> prefixes = new java.util.HashSet<>();
      JSONArray sources = subscriptions();
      for (int i = 0; i < sources.length(); i++) {
        JSONObject item = sources.optJSONObject(i);
        if (item != null && !item.optString("prefix").isEmpty())
          prefixes.add(item.optString("prefix"));
      }
      cachedPrefixes = java.util.Collections.unmodifiableSet(prefixes);
      cachedSourcesJson = raw;
    }
    return cachedPrefixes;
  }

  boolean isSubscriptionRule(Rule rule) {
    int index = rule.id().indexOf(':');
    return index >= 0 && subscriptionPrefixes().contains(rule.id().substring(0, index + 1));
  }

  List<Rule> localRules() {
    List<Rule> result = new java.util.ArrayList<>();
    for (Rule rule : rules()) if (!isSubscriptionRule(rule)) result.add(rule);
    return result;
  }

  synchronized String exportLocalRules() throws JSONException {
    return new JSONObject().put("schema", 1).put("rules", encode(localRules()))
        .toString(2);
  }

  synchronized void clearLocalRules() throws JSONException {
    List<Rule> keep = new java.util.ArrayList<>();
    for (Rule rule : rules()) if (isSubscriptionRule(rule)) keep.add(rule);
    saveRules(keep);
  }

  synchronized int importRules(String json) throws JSONException {
    // The limit counts characters, not bytes: 1,048,576.
    if (json.length() > 1_048_576) throw new IllegalArgumentException("文件过大");
    JSONObject root = new JSONObject(json);
    if (root.getInt("schema") != 1) throw new IllegalArgumentException("不支持此文件格式");
    List<Rule> incoming = decode(root.getJSONArray("rules"));
    java.util.LinkedHashMap<String, Rule> merged = new java.util.LinkedHashMap<>();
    for (Rule rule : rules()) merged.put(rule.id(), rule);
    // Imported rules arrive disabled. A matching id overwrites the old rule but keeps its place in
    // insertion order.
    for (Rule rule : incoming) merged.put(rule.id(), rule.withEnabled(false));
    if (merged.size() > 1000) throw new IllegalArgumentException("合并后超过 1000 条规则");
    saveRules(new java.util.ArrayList<>(merged.values()));
    // This returns the count in the file, not the net number added.
    return incoming.size();
  }

  private static List<Rule> decode(JSONArray array) throws JSONException {
    // Ids must be unique within one array, and the array holds at most 1000 rules.
    if (array.length() > 1000) throw new IllegalArgumentException("规则过多");
    List<Rule> result = new java.util.ArrayList<>();
    java.util.Set<String> ids = new java.util.HashSet<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.getJSONObject(i);
      // The "factory:" namespace is reserved for built-in rules.
      if (item.getString("id").startsWith("factory:"))
        throw new IllegalArgumentException("出厂规则请使用内置开关管理");
      Rule rule = new Rule(item.getString("id"), item.getString("package"),
          item.getString("title"), item.getString("text"), item.getString("viewId"),
          item.getBoolean("enabled"), item.getLong("cooldownMillis"),
          item.getInt("limitPerSession"), item.optBoolean("matchDescription", true),
          item.has("gkd") ? GkdCondition.fromMap(item.getString("package"),
          (java.util.Map) Json5.parse(item.getJSONObject("gkd").toString())) : null,
          item.has("native") ? nativeFromJson(item.getJSONObject("native")) : null);
      if (!ids.add(rule.id())) throw new IllegalArgumentException("重复的规则标识");
      result.add(rule);
    }
    return result;
  }

  private static JSONArray encode(List<Rule> rules) throws JSONException {
    JSONArray result = new JSONArray();
    for (Rule rule : rules)
      result.put(new JSONObject().put("id", rule.id()).put("package", rule.packageName())
          .put("title", rule.title()).put("text", rule.text())
          .put("viewId", rule.viewId()).put("enabled", rule.enabled())
          .put("cooldownMillis", rule.cooldownMillis())
          .put("limitPerSession", rule.limitPerSession())
          .put("matchDescription", rule.matchDescription())
          .put("gkd", rule.gkd() == null ? null : new JSONObject(rule.gkd().toMap()))
          .put("native", rule.nativeRule() == null ? null : nativeJson(rule.nativeRule())));
    return result;
  }

  void record(String packageName, String title, String text, String viewId) {
    synchronized (this) {
      recordEvent(packageName, "", title, text, viewId, false, true);
    }
  }

  void recordSkip(String packageName, String screen, String title, String text, String viewId,
      boolean automatic) {
    synchronized (this) {
      recordEvent(packageName, screen, title, text, viewId, automatic, true);
    }
  }

  void recordExtension(String packageName, String screen, String title, String text,
      String viewId) {
    synchronized (this) {
      recordEvent(packageName, screen, title, text, viewId, false, false);
    }
  }

  synchronized void recordSkip(DecisionEngine.Decision decision, String screen, String text,
      String viewId, String action) {
    recordEvent(decision.packageName(), screen, decision.title(), text, viewId,
        decision.automatic(), true, decision.ruleId(), action);
  }

  private void recordEvent(String packageName, String screen, String title, String text,
      String viewId, boolean automatic, boolean skip) {
    recordEvent(packageName, screen, title, text, viewId, automatic, skip, "", "");
  }

  private void recordEvent(String packageName, String screen, String title, String text,
      String viewId, boolean automatic, boolean skip, String ruleId, String action) {
    try {
      long now = System.currentTimeMillis();
      JSONArray old = history();
      JSONArray history = new JSONArray();
      JSONObject event = new JSONObject()
          .put("eventId", java.util.UUID.randomUUID().toString())
          .put("at", now)
          .put("package", bounded(packageName, 256))
          .put("rule", bounded(title, 256)).put("automatic", automatic)
          .put("kind", skip ? "skip" : "extension")
          .put("detailed", flag("details", false));
      history.put(event);
      if (!ruleId.isEmpty())
        event.put("ruleId", bounded(ruleId, 512))
            .put("ruleSource", SkipLog.source(this, ruleId))
            .put("action", action.equals("gesture") ? "gesture" : "click");
      // History is newest first. One new entry plus at most 199 old ones caps it at 200.
      for (int i = 0; i < Math.min(199, old.length()); i++) history.put(old.get(i));
      SharedPreferences.Editor editor = data.edit().putString("history", history.toString());
      // The event is copied through its JSON text, so screen, text and viewId go only into
      // latest_click and never into the history entry.
      if (flag("details", false)) editor.putString("latest_click",
          new JSONObject(event.toString()).put("screen", bounded(screen, 512))
              .put("text", bounded(text, 500))
              .put("viewId", bounded(viewId, 256))
              .put("version", "0.2.24").toString());
      if (skip) {
        String today = LocalDate.now().toString();
        // The daily count restarts when the stored ISO day differs from today. The total keeps
        // growing.
        long daily = today.equals(data.getString("day", "")) ? data.getLong("daily", 0) : 0;
        editor.putString("day", today).putLong("daily", daily + 1)
            .putLong("total", total() + 1);
        if (automatic) editor.putLong("automatic", automaticTotal() + 1);
      }
      editor.apply();
    } catch (JSONException ignored) {
    }
  }

  JSONObject recentClick() {
    JSONArray history = history();
    JSONObject latest = history.optJSONObject(0);
    JSONObject recentPreference = null;
    try {
      recentPreference = new JSONObject(text("latest_click", "{}"));
    } catch (JSONException ignored) {
    }
    // latest_click is preferred when it has a timestamp and either history is empty, it is the
    // same event as the history head, or it is newer. Otherwise the history head is returned.
    return recentPreference != null && recentPreference.has("at")
            && (latest == null
                || (!recentPreference.optString("eventId").isEmpty()
                    && recentPreference.optString("eventId")
                        .equals(latest.optString("eventId")))
                || recentPreference.optLong("at") > latest.optLong("at"))
        ? recentPreference : latest;
  }

  long automaticTotal() {
    return data.getLong("automatic", 0);
  }

  void resetCounters() {
    data.edit().putString("day", LocalDate.now().toString()).putLong("daily", 0)
        .putLong("total", 0).putLong("automatic", 0).apply();
  }

  Set<String> domains() {
    return data.getStringSet("domains", Set.of());
  }

  void domains(Set<String> domains) {
    data.edit().putStringSet("domains", new HashSet<>(domains)).apply();
  }

  JSONArray subscriptions() {
    try {
      return new JSONArray(text("subscriptions", "[]"));
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  synchronized void resetSubscriptions() throws JSONException {
    List<Rule> local = localRules();
    // Only local rules survive. Sources are emptied and the fold flag is set.
    data.edit().putString("rules", encode(local).toString()).putString("subscriptions", "[]")
        .putBoolean("fold_subscriptions", true).apply();
  }

  synchronized int subscription(String sourceUrl, String raw) throws JSONException {
    String url = NetClient.subscriptionUrl(sourceUrl).toString();
    Object parsed = Json5.parse(raw);
    if (!(parsed instanceof java.util.Map)) throw new IllegalArgumentException("订阅必须为 JSON 对象");
    boolean canonical = ((java.util.Map<?, ?>) parsed).containsKey("schema");
    List<Rule> imported;
    int skipped = 0;
    JSONObject reasonCounts = new JSONObject();
    if (canonical) {
      // The schema-1 path is parsed again with strict org.json. Input that only Json5 accepts
      // passes the check above but throws here.
      JSONObject root = new JSONObject(raw);
      if (root.getInt("schema") != 1) throw new IllegalArgumentException("不支持此订阅协议版本");
      imported = decode(root.getJSONArray("rules"));
    } else {
      GkdSubscription.Result result = GkdSubscription.convert(parsed);
      imported = result.rules();
      skipped = result.skipped();
      // This throws before anything is written, so a source that converts to nothing leaves the
      // stored rules and the source list as they were.
      if (imported.isEmpty() && skipped > 0)
        throw new IllegalArgumentException("订阅已读取，但其中的结构或匹配条件暂不支持转换，已有规则保留");
      for (java.util.Map.Entry<String, Integer> reason : result.reasons().entrySet())
        reasonCounts.put(reason.getKey(), reason.getValue());
    }
    // The prefix is "s", the hex of the URL's String.hashCode, then ':'. A hash of -1 gives
    // "sffffffff:". Two different URLs can collide, which is why other sources are checked for the
    // same prefix.
    String prefix = "s" + Integer.toHexString(url.hashCode()) + ":";
    JSONArray oldSources = subscriptions();
    JSONArray newSources = new JSONArray();
    int total = 0;
    for (int i = 0; i < oldSources.length(); i++) {
      JSONObject source = oldSources.getJSONObject(i);
      if (!url.equals(source.getString("url"))) newSources.put(source);
    }
    // Only the other sources are counted, because this URL was filtered out above. Refreshing an
    // existing source works at the 30 limit, but adding a 31st fails.
    if (newSources.length() >= 30) throw new IllegalArgumentException("订阅最多 30 个");
    for (int i = 0; i < newSources.length(); i++)
      if (prefix.equals(newSources.getJSONObject(i).getString("prefix")))
        throw new IllegalArgumentException("订阅标识冲突，请更换地址");
    List<Rule> updated = new java.util.ArrayList<>();
    java.util.Map<String, Boolean> old = new java.util.HashMap<>();
    for (Rule rule : rules())
      if (rule.id().startsWith(prefix)) old.put(rule.id(), rule.enabled());
      else updated.add(rule);
    java.util.Set<String> ids = new java.util.HashSet<>();
    JSONObject defaultEnabled = new JSONObject();
    JSONObject appDefaults = defaultAppRules();
    for (Rule rule : imported) {
      // Each stored id is the source prefix plus the first 12 SHA-256 bytes of the imported id.
      // That makes 24 hex characters, so a given upstream id maps to the same stored id on every
      // refresh.
      String id = prefix + digest(rule.id());
      if (!ids.add(id)) throw new IllegalArgumentException("订阅规则标识冲突");
      // A rule seen on an earlier refresh keeps its enabled state. A new schema-1 rule starts
      // disabled, and a new GKD rule takes its own enabled value.
      boolean previousEnabled = old.getOrDefault(id, !canonical && rule.enabled());
      // A whitelisted or disabled app never gets an enabled subscription rule, whatever its
      // previous or upstream state.
      boolean enabled = previousEnabled
          && !packages("whitelist").contains(rule.packageName())
          && !packages("disabled").contains(rule.packageName());
      if (enabled && !appDefaults.has(rule.packageName()))
        appDefaults.put(rule.packageName(), defaultsForApp());
      defaultEnabled.put(id, canonical ? false : rule.enabled());
      updated.add(new Rule(id, rule.packageName(), rule.title(), rule.text(),
          rule.viewId(), enabled, rule.cooldownMillis(),
          rule.limitPerSession(), rule.matchDescription(), rule.gkd(),
          rule.nativeRule() == null ? null : new NativeRule(id, rule.packageName(),
              rule.nativeRule().text(), rule.nativeRule().viewId(), rule.nativeRule().mode(),
              rule.nativeRule().replacement(), rule.nativeRule().activityName(),
              rule.nativeRule().viewPath(), rule.nativeRule().className())));
      total++;
    }
    if (updated.size() > 1000) throw new IllegalArgumentException("合并后超过 1000 条规则");
    newSources.put(new JSONObject().put("url", url).put("prefix", prefix)
        .put("updated", System.currentTimeMillis()).put("count", imported.size())
        .put("format", canonical ? "schema1" : "gkd").put("skipped", skipped)
        .put("skipReasons", reasonCounts).put("defaultEnabled", defaultEnabled));
    // Defaults, rules and sources go into one editor, so they are applied together.
    data.edit().putString("default_app_rules", appDefaults.toString())
        .putString("rules", encode(updated).toString())
        .putString("subscriptions", newSources.toString()).apply();
    return total;
  }

  synchronized void enableSubscriptionDefaults(String url) throws JSONException {
    JSONArray sources = subscriptions();
    JSONObject selected = null;
    for (int i = 0; i < sources.length(); i++)
      if (url.equals(sources.getJSONObject(i).optString("url")))
        selected = sources.getJSONObject(i);
    if (selected == null) throw new IllegalArgumentException("订阅来源不存在");
    String prefix = selected.getString("prefix");
    JSONObject defaults = selected.optJSONObject("defaultEnabled");
    java.util.List<Rule> updated = new java.util.ArrayList<>();
    // If a source has no defaultEnabled map, or an id is missing from it, the rule is enabled,
    // unless its app is whitelisted or disabled.
    for (Rule rule : rules())
      if (rule.id().startsWith(prefix))
        updated.add(rule.withEnabled((defaults == null || defaults.optBoolean(rule.id(), true))
            && !packages("whitelist").contains(rule.packageName())
            && !packages("disabled").contains(rule.packageName())));
      else updated.add(rule);
    saveRules(updated);
  }

  synchronized void subscriptionFailure(String url, String message) throws JSONException {
    JSONArray sources = subscriptions();
    for (int i = 0; i < sources.length(); i++) {
      JSONObject item = sources.getJSONObject(i);
      if (url.equals(item.optString("url")))
        item.put("lastError", bounded(message, 500));
    }
    setText("subscriptions", sources.toString());
  }

  synchronized void addSubscription(String rawUrl) throws JSONException {
    String url = NetClient.subscriptionUrl(rawUrl).toString();
    JSONArray current = subscriptions();
    String prefix = "s" + Integer.toHexString(url.hashCode()) + ":";
    for (int i = 0; i < current.length(); i++) {
      JSONObject item = current.getJSONObject(i);
      if (url.equals(item.getString("url"))) throw new IllegalArgumentException("此订阅地址已存在");
      if (prefix.equals(item.getString("prefix")))
        throw new IllegalArgumentException("订阅标识冲突，请更换地址");
    }
    // Unlike the refresh path, this counts every existing source, including any with the same URL.
    if (current.length() >= 30) throw new IllegalArgumentException("订阅最多 30 个");
    current.put(new JSONObject().put("url", url).put("prefix", prefix)
        .put("updated", 0).put("count", 0).put("format", "gkd"));
    setText("subscriptions", current.toString());
  }

  synchronized void deleteSubscription(String url) throws JSONException {
    JSONArray sources = subscriptions();
    JSONArray keptSources = new JSONArray();
    String prefix = "";
    for (int i = 0; i < sources.length(); i++) {
      JSONObject source = sources.getJSONObject(i);
      // When no URL matches, nothing is written.
      if (url.equals(source.getString("url"))) prefix = source.getString("prefix");
      else keptSources.put(source);
    }
    if (prefix.isEmpty()) return;
    List<Rule> kept = new java.util.ArrayList<>(rules());
    String removedPrefix = prefix;
    kept.removeIf(rule -> rule.id().startsWith(removedPrefix));
    data.edit().putString("rules", encode(kept).toString())
        .putString("subscriptions", keptSources.toString())
        .apply();
  }

  JSONArray hideRules() {
    try {
      return SelfProtection.rules(new JSONArray(text("hide_rules", "[]")));
    } catch (JSONException ignored) {
      return SelfProtection.rules(new JSONArray());
    }
  }

  void hideRule(String packageName, String text, String viewId) throws JSONException {
    synchronized (this) {
      nativeRule(packageName, text, viewId, "hide", "");
    }
  }

  void nativeRule(String packageName, String text, String viewId, String mode,
      String replacement) throws JSONException {
    SelfProtection.requireAllowed(packageName);
    // hide_rules edits use the class lock, so read-modify-write from separate LocalData instances
    // never interleaves.
    synchronized (LocalData.class) {
      NativeRule rule = new NativeRule(java.util.UUID.randomUUID().toString(), packageName,
          text, viewId, mode, replacement);
      JSONArray rules = hideRules();
      if (rules.length() >= 1000) throw new IllegalArgumentException("原生规则最多 1000 条");
      for (int i = 0; i < rules.length(); i++) {
        JSONObject current = rules.getJSONObject(i);
        // Package, text, viewId and mode together identify a native rule. A second one with the
        // same four values is rejected.
        if (packageName.equals(current.optString("package"))
            && rule.text().equals(current.optString("text"))
            && rule.viewId().equals(current.optString("viewId"))
            && mode.equals(current.optString("mode", "hide")))
          throw new IllegalArgumentException("同一操作的选择条件已存在，请先删除旧规则");
      }
      rules.put(new JSONObject().put("id", rule.id()).put("package", packageName)
          .put("text", rule.text()).put("viewId", rule.viewId()).put("mode", mode)
          .put("replacement", replacement).put("enabled", true));
      setText("hide_rules", rules.toString());
    }
  }

  void setNativeRuleEnabled(String id, boolean enabled) throws JSONException {
    synchronized (LocalData.class) {
      JSONArray rules = hideRules();
      for (int i = 0; i < rules.length(); i++) {
        JSONObject rule = rules.getJSONObject(i);
        if (id.equals(rule.getString("id"))) {
          rule.put("enabled", enabled);
          setText("hide_rules", rules.toString());
          return;
        }
      }
      throw new IllegalArgumentException("原生规则不存在");
    }
  }

  void setNativePackageEnabled(String packageName, boolean enabled) throws JSONException {
    synchronized (LocalData.class) {
      JSONArray rules = hideRules();
      for (int i = 0; i < rules.length(); i++) {
        JSONObject rule = rules.getJSONObject(i);
        if (packageName.equals(rule.optString("package")))
          rule.put("enabled", enabled);
      }
      setText("hide_rules", rules.toString());
    }
  }

  void removeHide(String id) throws JSONException {
    synchronized (LocalData.class) {
      JSONArray updated = new JSONArray();
      JSONArray rules = hideRules();
      for (int i = 0; i < rules.length(); i++)
        if (!id.equals(rules.getJSONObject(i).getString("id"))) updated.put(rules.get(i));
      setText("hide_rules", updated.toString());
    }
  }

  void migrateNativeModes() {
    synchronized (LocalData.class) {
    // This is a one-time step. Each rule is disabled when its old global switch is off:
    // rulai_modify defaults to off for "text" mode, and rulai_hide defaults to on for the rest.
    if (flag("rulai_rule_switches_v2", false)) return;
    JSONArray rules = hideRules();
    try {
      for (int i = 0; i < rules.length(); i++) {
        JSONObject rule = rules.getJSONObject(i);
        boolean modify = rule.optString("mode", "hide").equals("text");
        if (!flag(modify ? "rulai_modify" : "rulai_hide", !modify))
          rule.put("enabled", false);
      }
      // The done flag is set only together with the rewritten list. A JSON failure leaves it
      // unset, so the step runs again.
      data.edit().putString("hide_rules", rules.toString())
          .putBoolean("rulai_rule_switches_v2", true).apply();
    } catch (JSONException ignored) {
    }
    }
  }

  static NativeRule nativeFromJson(JSONObject item) throws JSONException {
    RulaiThumbnail.validate(item.optString("thumbnail"));
    return new NativeRule(item.getString("id"), item.getString("package"),
        item.optString("text"), item.optString("viewId"),
        item.optString("mode", "hide"), item.optString("replacement"),
        item.optString("activity"), item.optString("path"),
        item.optString("class"));
  }

  void saveNativeSelections(String packageName, JSONArray selected)
      throws JSONException {
    SelfProtection.requireAllowed(packageName);
    synchronized (LocalData.class) {
    if (selected.length() == 0 || selected.length() > 1000)
      throw new IllegalArgumentException("请先修改控件，单次最多保存 1000 条");
    JSONArray existing = hideRules();
    for (int index = 0; index < selected.length(); index++) {
      JSONObject item = selected.getJSONObject(index);
      if (!packageName.equals(item.getString("package")))
        throw new SecurityException("不能修改其他应用规则");
      NativeRule rule = nativeFromJson(item);
      // Only a full location, with both activity and view path, can be saved.
      if (rule.activityName().isEmpty() || rule.viewPath().isEmpty())
        throw new IllegalArgumentException("请选择完整控件定位");
      String thumbnail = RulaiThumbnail.validate(item.optString("thumbnail"));
      JSONArray kept = new JSONArray();
      for (int i = 0; i < existing.length(); i++) {
        JSONObject current = existing.getJSONObject(i);
        // An existing native rule is replaced when it has the same package, activity, path and
        // class and the same "text" versus non-"text" mode. The replaced rule's thumbnail is kept
        // if the new item has none.
        if (!packageName.equals(current.optString("package"))
            || !rule.activityName().equals(current.optString("activity"))
            || !rule.viewPath().equals(current.optString("path"))
            || !rule.className().equals(current.optString("class"))
            || rule.mode().equals("text") != current.optString("mode", "hide")
                .equals("text")) kept.put(current);
        else if (thumbnail.isEmpty()) thumbnail = current.optString("thumbnail");
      }
      JSONObject value = new JSONObject().put("id", java.util.UUID.randomUUID()
          .toString()).put("package", packageName).put("text", rule.text())
          .put("viewId", rule.viewId()).put("mode", rule.mode())
          .put("replacement", rule.replacement())
          .put("activity", rule.activityName()).put("path", rule.viewPath())
          .put("class", rule.className()).put("enabled", true);
      if (!thumbnail.isEmpty()) value.put("thumbnail", thumbnail);
      kept.put(value);
      // Later items in the same batch are matched against the list including earlier items, so
      // duplicates within one batch also replace each other.
      existing = kept;
    }
    // The 1000 limit is checked after merging, since replacements can keep the count flat.
    if (existing.length() > 1000) throw new IllegalArgumentException("原生规则最多 1000 条");
    data.edit().putString("hide_rules", existing.toString()).apply();
    }
  }

  private static JSONObject nativeJson(NativeRule rule) throws JSONException {
    return new JSONObject().put("id", rule.id()).put("package", rule.packageName())
        .put("text", rule.text()).put("viewId", rule.viewId()).put("mode", rule.mode())
        .put("replacement", rule.replacement()).put("activity", rule.activityName())
        .put("path", rule.viewPath()).put("class", rule.className());
  }

  String rawBackup() throws JSONException {
    return new JSONObject().put("kind", "xiyouF4").put("schema", 1)
        .put("rules", encode(rules()))
        .put("whitelist", new JSONArray(packages("whitelist")))
        .put("disabled", new JSONArray(packages("disabled")))
        .put("defaultAppRules", defaultAppRules())
        .put("localExclusive", flag("local_exclusive", false))
        .put("factoryDisabled", new JSONArray(packages("factory_disabled")))
        .put("domains", new JSONArray(domains())).put("hideRules", hideRules())
        .put("subscriptions", subscriptions()).toString();
  }

  synchronized void rawRestore(String text) throws JSONException {
    // Read before restoring, because the restore forces root_boost off.
    boolean rootBoost = flag("root_boost", false);
    JSONObject root = new JSONObject(text);
    if (!"xiyouF4".equals(root.getString("kind"))
        && !"xiyou-independent".equals(root.getString("kind"))) throw new IllegalArgumentException("不是Adzen支持的备份");
    if (root.getInt("schema") != 1) throw new IllegalArgumentException("不是Adzen支持的备份");
    List<Rule> imported = decode(root.getJSONArray("rules"));
    java.util.ArrayList<Rule> disabledImported = new java.util.ArrayList<>();
    // Every restored rule starts disabled.
    for (Rule rule : imported) disabledImported.add(rule.withEnabled(false));
    java.util.Set<String> whitelist = packageArray(root.getJSONArray("whitelist"));
    java.util.Set<String> disabled = packageArray(root.getJSONArray("disabled"));
    JSONArray rawDomains = root.getJSONArray("domains");
    if (rawDomains.length() > 100_000) throw new IllegalArgumentException("域名过多");
    java.util.Set<String> normalizedDomains = new java.util.TreeSet<>();
    for (int i = 0; i < rawDomains.length(); i++) {
      String domain = Hostnames.normalize(rawDomains.getString(i));
      if (domain.isEmpty()) throw new IllegalArgumentException("非法域名");
      normalizedDomains.add(domain);
    }
    JSONArray hideRules = root.getJSONArray("hideRules");
    if (hideRules.length() > 1000) throw new IllegalArgumentException("屏蔽规则过多");
    java.util.Set<String> hideIds = new java.util.HashSet<>();
    for (int i = 0; i < hideRules.length(); i++) {
      JSONObject value = hideRules.getJSONObject(i);
      // This is called only to validate. It throws on a malformed rule or thumbnail.
      nativeFromJson(value);
      if (!hideIds.add(value.getString("id"))) throw new IllegalArgumentException("重复屏蔽规则");
    }
    JSONArray sources = root.getJSONArray("subscriptions");
    if (sources.length() > 30) throw new IllegalArgumentException("订阅过多");
    java.util.Set<String> urls = new java.util.HashSet<>();
    java.util.Set<String> prefixes = new java.util.HashSet<>();
    for (int i = 0; i < sources.length(); i++) {
      JSONObject source = sources.getJSONObject(i);
      if (!urls.add(source.getString("url")) || !prefixes.add(source.getString("prefix")))
        throw new IllegalArgumentException("重复的订阅来源");
      NetClient.subscriptionUrl(source.getString("url"));
      // A source's prefix must equal the one derived from its URL, the same way subscription()
      // derives it.
      if (!("s" + Integer.toHexString(source.getString("url").hashCode()) + ":")
          .equals(source.getString("prefix")))
        throw new IllegalArgumentException("订阅归属不匹配");
    }
    java.util.Set<String> factoryDisabled = packages("factory_disabled");
    JSONArray rawFactoryDisabled = root.optJSONArray("factoryDisabled");
    // Without factoryDisabled the current set is kept. Retired ids are skipped quietly, but
    // unknown ids reject the whole backup.
    if (rawFactoryDisabled != null) {
      if (rawFactoryDisabled.length() > 10)
        throw new IllegalArgumentException("出厂开关数量异常");
      factoryDisabled = new java.util.HashSet<>();
      for (int i = 0; i < rawFactoryDisabled.length(); i++) {
        String id = rawFactoryDisabled.getString(i);
        if (!FactoryRules.retired(id)) {
          if (FactoryRules.find(id) == null) throw new IllegalArgumentException("未知出厂规则");
          factoryDisabled.add(id);
        }
      }
    }
    // Without defaultAppRules the current per-app defaults are kept.
    JSONObject importedDefaults = root.has("defaultAppRules")
        ? validateAppDefaults(root.getJSONObject("defaultAppRules"))
        : defaultAppRules();
    // All data is replaced in one apply, and the run-time switches are forced off.
    data.edit().putString("default_app_rules", importedDefaults.toString())
        .putBoolean("local_exclusive", root.optBoolean("localExclusive",
            flag("local_exclusive", false)))
        .remove("factory_edits")
        .putStringSet("factory_disabled", factoryDisabled)
        .putString("rules", encode(disabledImported).toString())
        .putStringSet("whitelist", whitelist).putStringSet("disabled", disabled)
        .putStringSet("domains", normalizedDomains)
        .putString("hide_rules", hideRules.toString())
        .putString("subscriptions", sources.toString())
        .putBoolean("running", false).putBoolean("rulai", false)
        .putBoolean("overlay", false).putBoolean("foreground", false)
        .putString("keep_last_error", "")
        .putBoolean("root_boost", false).putBoolean("pixel_keep_alive", false)
        .putBoolean("dns_enabled", false).apply();
    if (rootBoost) GuardHealth.write(appContext);
  }

  private java.util.Set<String> packageArray(JSONArray array) throws JSONException {
    if (array.length() > 2000) throw new IllegalArgumentException("应用列表过多");
    java.util.Set<String> result = new java.util.HashSet<>();
    for (int i = 0; i < array.length(); i++) {
      String value = array.getString(i);
      if (!value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))
        throw new IllegalArgumentException("非法应用包名");
      result.add(value);
    }
    return result;
  }

  private static String digest(String value) {
    try {
      byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      // The first 12 bytes become 24 lowercase hex characters.
      for (int i = 0; i < 12; i++) builder.append(String.format(
          java.util.Locale.ROOT, "%02x", hash[i]));
      return builder.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }

  long total() {
    return data.getLong("total", 0);
  }

  long daily() {
    return LocalDate.now().toString().equals(data.getString("day", ""))
        ? data.getLong("daily", 0) : 0;
  }

  JSONArray history() {
    try {
      return new JSONArray(data.getString("history", "[]"));
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  void clearHistory() {
    data.edit().remove("history").remove("latest_click").apply();
  }

  /**
   * Null becomes "". Truncation counts UTF-16 units.
   */
  private String bounded(String value, int maximum) {
    if (value == null) return "";
    return value.substring(0, Math.min(value.length(), maximum));
  }

  String backup() {
    return ViewBackup.backup(this);
  }

  void restore(String text) {
    ViewBackup.restore(this, text);
  }
}
