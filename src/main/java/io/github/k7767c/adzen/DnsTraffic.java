/*
 * Keeps DNS statistics in their own SharedPreferences file: running totals of queries, blocked
 * answers and errors, plus a JSON list of the most recent outcomes. The filter service records
 * each query and outcome, and summary turns the stored data into readable text. Every method
 * synchronizes on the class, so read-then-write increments from several threads in one process do
 * not lose counts.
 */
package io.github.k7767c.adzen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DnsTraffic {
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("independent_dns_stats", Context.MODE_PRIVATE);
    }

    static synchronized long count(Context context, String key) {
        return store(context).getLong(key, 0);
    }

    static synchronized void query(Context context) {
        var s = store(context);
        // Increments by reading the old value and writing value plus one, which is why the lock is
        // needed.
        s.edit().putLong("queries", s.getLong("queries", 0) + 1).apply();
    }

    static synchronized void outcome(Context context, String domain, String outcome) {
        var s = store(context); var edit = s.edit();
        // Only blocked and errors have counters; an "allowed" outcome appears only in the recent
        // list.
        if (outcome.equals("blocked") || outcome.equals("errors"))
            edit.putLong(outcome, s.getLong(outcome, 0) + 1);
        try {
            JSONArray array = new JSONArray(s.getString("recent", "[]"));
            JSONArray next = new JSONArray();
            next.put(new JSONObject()
                    .put("domain", domain).put("outcome", outcome)
                    .put("time", System.currentTimeMillis()));
            // The new entry goes first, followed by at most 99 older ones, so the list stays at
            // 100 entries, newest first: with 100 stored, the oldest is dropped.
            for (int i = 0; i < Math.min(99, array.length()); i++) next.put(array.get(i));
            edit.putString("recent", next.toString());
        } catch (JSONException ignored) {}
        // Outside the try, so counters are still saved when the stored list cannot be parsed and
        // only the list update is skipped.
        edit.apply();
    }

    static synchronized String summary(Context context) {
        StringBuilder out = new StringBuilder();
        out.append("DNS 请求：").append(count(context, "queries"))
                .append("\n拦截次数：").append(count(context, "blocked"))
                .append("\n解析失败：").append(count(context, "errors"))
                .append("\n\n最近 100 条：\n");
        try {
            JSONArray array = new JSONArray(store(context).getString("recent", "[]"));
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.getJSONObject(i);
                String outcome = value.getString("outcome");
                // Each line shows the local time, a label for the outcome and the domain; any
                // outcome other than blocked or errors is shown as allowed.
                out.append(format.format(new Date(value.getLong("time")))).append("  ")
                        .append(outcome.equals("blocked") ? "拦截"
                                : outcome.equals("errors") ? "失败" : "放行")
                        .append("  ").append(value.getString("domain")).append('\n');
            }
        } catch (JSONException ignored) {}
        return out.toString();
    }

    static synchronized void clear(Context context) {
        store(context).edit().clear().apply();
    }
}
