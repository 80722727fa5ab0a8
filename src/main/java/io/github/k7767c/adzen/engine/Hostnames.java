/*
 * Cleans host names and converts between hosts-file text and a sorted set of blockable names;
 * parse and hostsFile both pass every entry through normalize, so only names it accepts are read
 * in or written out.
 */
package io.github.k7767c.adzen.engine;

import java.net.IDN;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class Hostnames {
    private Hostnames() { }

    /**
     * Returns an empty string for anything rejected: " Ads.Example.COM. " becomes ads.example.com,
     * while a port, path, wildcard, all-digit address or single label gives empty.
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String host = value.trim().toLowerCase(Locale.ROOT);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.contains(":") || host.contains("/") || host.contains("*") || host.length() > 253) return "";
        try { host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES); } catch (IllegalArgumentException invalid) { return ""; }
        if (!host.contains(".") || host.matches("[0-9.]+") || host.endsWith(".localhost")) return "";
        // The -1 limit keeps empty labels, so a..b or a leading dot is rejected.
        for (String label : host.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) return "";
        }
        return host;
    }

    /** 兼容普通 host 和 hosts 文件；多列行首列不是本地地址时整行跳过；通配符不会被误当成可阻止的主机。 */
    public static Set<String> parse(String source) {
        if (source.length() > 8_388_608) throw new IllegalArgumentException("域名文件超过 8 MiB");
        Set<String> hosts = new TreeSet<>();
        for (String line : source.split("\\R")) {
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            String[] parts = line.trim().split("\\s+");
            int start = 0;
            if (parts.length > 1) {
                if (!Values.set("0.0.0.0", "127.0.0.1", "::", "::1").contains(parts[0])) continue;
                start = 1;
            }
            for (int index = start; index < parts.length; index++) {
                String host = normalize(parts[index]);
                if (!host.isEmpty()) hosts.add(host);
            }
            if (hosts.size() > 100_000) throw new IllegalArgumentException("域名最多 100000 条");
        }
        return hosts;
    }

    public static String hostsFile(Set<String> hosts) {
        StringBuilder output = new StringBuilder();
        output.append("127.0.0.1 localhost\n::1 localhost\n");
        for (String host : new TreeSet<>(hosts)) {
            String clean = normalize(host);
            if (!clean.isEmpty()) output.append("0.0.0.0 ").append(clean).append('\n');
        }
        return output.toString();
    }
}
