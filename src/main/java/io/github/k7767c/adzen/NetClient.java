/*
 * Performs size-capped HTTP fetches over OkHttp and returns the body as UTF-8 text.
 * fetchSubscription follows redirects itself, checking each hop against its own address rules.
 * request sends any method and accepts only the status codes the caller lists. Both read the body
 * in 8192-byte chunks into memory and throw an IOException once the caller's byte limit would be
 * exceeded. Host lookups in the default client run on a small shared daemon pool.
 */
package io.github.k7767c.adzen;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class NetClient implements Closeable {
    /**
     * Zero core threads, at most two, and a SynchronousQueue that holds no backlog: a third lookup
     * arriving while two are running is refused by AbortPolicy instead of waiting, and the dns
     * lambda reports that as UnknownHostException.
     */
    private static final ThreadPoolExecutor DNS = new ThreadPoolExecutor(0, 2, 15,
            TimeUnit.SECONDS, new SynchronousQueue<>(),
            task -> { Thread thread = new Thread(task, "independent-dns"); thread.setDaemon(true); return thread; },
            new ThreadPoolExecutor.AbortPolicy());
    private final OkHttpClient client;

    NetClient() { this(defaultClient()); }
    NetClient(OkHttpClient client) { this.client = client; }

    /**
     * Automatic redirects are off so fetchSubscription sees every 3xx and can re-check the
     * Location target; callTimeout bounds each single call.
     */
    private static OkHttpClient defaultClient() { return new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .dns(host -> {
                Future<List<InetAddress>> task;
                try { task = DNS.submit(() -> Arrays.asList(InetAddress.getAllByName(host))); }
                catch (RejectedExecutionException e) { throw new UnknownHostException("DNS 查询正忙"); }
                // Waits at most 8 seconds; on timeout, interruption or lookup failure the task is
                // cancelled with interruption and the caller gets UnknownHostException.
                try { return task.get(8, TimeUnit.SECONDS); }
                catch (Exception e) { task.cancel(true); throw new UnknownHostException("DNS 查询失败或超时"); }
            }).build(); }

    /**
     * Accepts only https URLs without user name, password or fragment; HttpUrl.parse returns null
     * for malformed input, which ends in the same IllegalArgumentException.
     */
    static HttpUrl url(String value) {
        HttpUrl url = HttpUrl.parse(value.trim());
        if (url == null || !"https".equals(url.scheme()) || !url.username().isEmpty()
                || !url.password().isEmpty() || url.fragment() != null) {
            throw new IllegalArgumentException("请使用不带账号或片段的 HTTPS 地址");
        }
        return url;
    }

    /**
     * Unlike url, this also allows plain http and strips a leading byte-order mark after trimming;
     * it validates both the pasted address and every redirect target.
     */
    static HttpUrl subscriptionUrl(String value) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("请先粘贴 GKD 在线订阅 JSON5 地址");
        HttpUrl url = HttpUrl.parse(value.trim().replaceFirst("^\\uFEFF", ""));
        if (url == null || (!"http".equals(url.scheme()) && !"https".equals(url.scheme())) || !url.username().isEmpty()
                || !url.password().isEmpty() || url.fragment() != null) {
            throw new IllegalArgumentException("订阅地址需要以 http:// 或 https:// 开头，且不包含账号或片段");
        }
        return url;
    }

    String fetchSubscription(String value, int byteLimit) throws IOException {
        HttpUrl current = subscriptionUrl(value);
        long started = System.nanoTime();
        // Up to six requests: the first plus five redirects. A sixth redirect ends the loop and
        // reaches the exception below.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("订阅下载已取消");
            // The 35-second budget is measured from the first request, and toSeconds truncates, so
            // 34.9 seconds elapsed still allows another hop.
            if (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started) >= 35) {
                throw new InterruptedIOException("订阅下载超时");
            }
            Request request = new Request.Builder().url(current).header("User-Agent", "XiYouF4/0.2").get().build();
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 301 || response.code() == 302 || response.code() == 303
                        || response.code() == 307 || response.code() == 308) {
                    // The Location header is resolved against the current URL. Re-running
                    // subscriptionUrl keeps a redirect from switching scheme or adding
                    // credentials. Its IllegalArgumentException is wrapped so callers only see
                    // IOException.
                    HttpUrl target = response.header("Location") == null ? null : current.resolve(response.header("Location"));
                    if (target == null) throw new IOException("订阅跳转缺少有效地址");
                    try { current = subscriptionUrl(target.toString()); }
                    catch (IllegalArgumentException e) { throw new IOException("订阅跳转地址无效", e); }
                    continue;
                }
                if (response.code() != 200) throw new IOException("订阅下载失败：HTTP " + response.code());
                if (response.body() == null) throw new IOException("订阅响应为空");
                // contentLength is -1 when the length is unknown, so this only catches declared
                // sizes; the loop enforces the limit on streamed bytes. Example with limit 1000:
                // after 992 bytes, a 16-byte read gives 1008 > 1000 and throws.
                if (response.body().contentLength() > byteLimit) throw new IOException("订阅文件过大");
                try (InputStream input = response.body().byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > byteLimit) throw new IOException("订阅文件超过限制");
                        output.write(buffer, 0, read);
                    }
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            }
        }
        throw new IOException("订阅跳转超过 5 次，请检查地址");
    }

    String fetch(String value, int byteLimit) throws IOException {
        return request("GET", value, null, null, null, byteLimit, 200);
    }

    /**
     * An empty acceptedCodes rejects every response. A non-null username adds Basic auth, with a
     * null password sent as empty. PROPFIND gets Depth 1 and an XML content type; any other body
     * is labelled JSON.
     */
    String request(String method, String value, String body, String username, String password,
            int byteLimit, int... acceptedCodes) throws IOException {
        HttpUrl url = url(value);
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", "XiYouF4/0.2");
        if (username != null) builder.header("Authorization", Credentials.basic(username,
                password == null ? "" : password, StandardCharsets.UTF_8));
        if ("PROPFIND".equals(method)) builder.header("Depth", "1");
        RequestBody requestBody = body == null ? null : RequestBody.create(body,
                MediaType.get(method.equals("PROPFIND") ? "application/xml; charset=utf-8"
                        : "application/json; charset=utf-8"));
        // OkHttp's method() rejects PUT without a body, so PUT (and MKCOL) get an empty one.
        if ((method.equals("PUT") || method.equals("MKCOL")) && requestBody == null) {
            requestBody = RequestBody.create(new byte[0], null);
        }
        builder.method(method, requestBody);
        try (Response response = client.newCall(builder.build()).execute()) {
            boolean accepted = false;
            for (int code : acceptedCodes) if (response.code() == code) accepted = true;
            if (!accepted) throw new IOException("HTTP " + response.code() + (response.code() == 401
                    || response.code() == 403 ? "：请检查账号、应用授权密码和权限" : ""));
            // A missing body yields an empty string here, whereas fetchSubscription treats it as
            // an error.
            if (response.body() == null) return "";
            if (response.body().contentLength() > byteLimit) throw new IOException("响应文件过大");
            try (java.io.InputStream input = response.body().byteStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > byteLimit) throw new IOException("响应文件超过限制");
                    output.write(buffer, 0, read);
                }
                return output.toString(java.nio.charset.StandardCharsets.UTF_8.name());
            }
        }
    }
    /**
     * Cancels every queued and running call on this client, so an execute() blocked on another
     * thread fails with IOException.
     */
    void cancel() { client.dispatcher().cancelAll(); }
    @Override public void close() { cancel(); client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown(); }
}
