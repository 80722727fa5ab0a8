/*
 * Stand-in for the WebDAV cloud service (for example 坚果云) that CloudBackup talks to, which cannot
 * be reached here. A small working WebDAV server over HTTPS on 127.0.0.1 with Basic auth:
 * PROPFIND (Depth 0 or 1), GET, PUT, DELETE and MKCOL over the folder DATA/dav.
 *
 *   java stubs/webdav/WebDavStub.java DATA USER PASSWORD [PORT [SECONDS]]
 *
 * On first start it makes a self-signed certificate for 127.0.0.1 (DATA/server.p12, by the JDK's
 * keytool) and a trust store holding only that certificate (DATA/trust.p12, password "changeit").
 * A client trusts the stub with -Djavax.net.ssl.trustStore=DATA/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. PORT 0 (the default) picks a free port. When it is
 * listening it prints one line, "https://127.0.0.1:PORT/". It stops by itself after SECONDS
 * (default 1800).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the folder under root as WebDAV over TLS: main starts the server and sends every request
 * to handle. handle compares the Authorization header with the one precomputed in the constructor,
 * maps the URL through resolve, reads at most BODY_LIMIT bytes and then acts on the method. For
 * PROPFIND, property adds one response entry per resource.
 */
public final class WebDavStub {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final int BODY_LIMIT = 64 << 20;
    private final Path root;
    private final String expected;

    private WebDavStub(Path root, String user, String password) {
        this.root = root;
        expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java WebDavStub.java DATA USER PASSWORD [PORT [SECONDS]]");
            System.exit(2);
        }
        Path data = Path.of(args[0]).toAbsolutePath();
        Path root = Files.createDirectories(data.resolve("dav"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 3 ? Integer.parseInt(args[3]) : 0), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(data)));
        WebDavStub stub = new WebDavStub(root, args[1], args[2]);
        server.createContext("/", exchange -> {
            try (exchange) { stub.handle(exchange); }
            catch (RuntimeException | IOException error) { System.err.println("webdav stub: " + error); }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("https://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
        Thread.sleep(1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 1800));
        server.stop(0);
        System.exit(0);
    }

    /** The server's key and certificate, made once with keytool; the trust store is exported from it. */
    private static SSLContext tls(Path data) throws Exception {
        File keys = data.resolve("server.p12").toFile(), trust = data.resolve("trust.p12").toFile();
        if (!keys.exists()) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "webdav", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed with exit code " + keytool.exitValue());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) { store.load(input, STORE_PASSWORD); }
        if (!trust.exists()) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("webdav", store.getCertificate("webdav"));
            try (OutputStream output = new FileOutputStream(trust)) { trusted.store(output, STORE_PASSWORD); }
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav stub\"");
            send(exchange, 401, "Unauthorized");
            return;
        }
        Path path = resolve(exchange.getRequestURI().getPath());
        if (path == null) { send(exchange, 400, "Bad path"); return; }
        byte[] body = exchange.getRequestBody().readNBytes(BODY_LIMIT + 1);
        if (body.length > BODY_LIMIT) { send(exchange, 413, "Too large"); return; }
        switch (exchange.getRequestMethod()) {
            case "PROPFIND" -> {
                if (!Files.exists(path)) { send(exchange, 404, "Not found"); return; }
                // PROPFIND ignores the request body and always returns the same fixed properties,
                // unlike WebDAV servers, which return the properties the client asks for.
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">\n");
                property(xml, path);
                // Any Depth other than "0", including "infinity" or a missing header, lists only
                // the direct children. A WebDAV server would list the whole tree for infinity or
                // refuse it.
                if (Files.isDirectory(path) && !"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
                    try (Stream<Path> children = Files.list(path)) {
                        for (Path child : children.sorted().toList()) property(xml, child);
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
                send(exchange, 207, xml.append("</d:multistatus>\n").toString());
            }
            case "GET" -> {
                if (!Files.isRegularFile(path)) { send(exchange, Files.isDirectory(path) ? 405 : 404, "Not a file"); return; }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, Files.readAllBytes(path));
            }
            case "PUT" -> {
                if (Files.isDirectory(path)) { send(exchange, 405, "Is a folder"); return; }
                if (!Files.isDirectory(path.getParent())) { send(exchange, 409, "No parent folder"); return; }
                boolean existed = Files.exists(path);
                Files.write(path, body);
                send(exchange, existed ? 204 : 201, "");
            }
            case "DELETE" -> {
                if (!Files.exists(path)) { send(exchange, 404, "Not found"); return; }
                if (path.equals(root)) { send(exchange, 403, "Root folder"); return; }
                try (Stream<Path> tree = Files.walk(path)) {
                    for (Path each : tree.sorted(Comparator.reverseOrder()).toList()) Files.delete(each);
                }
                send(exchange, 204, "");
            }
            case "MKCOL" -> {
                if (Files.exists(path)) { send(exchange, 405, "Exists"); return; }
                if (!Files.isDirectory(path.getParent())) { send(exchange, 409, "No parent folder"); return; }
                if (body.length > 0) { send(exchange, 415, "No body allowed"); return; }
                Files.createDirectory(path);
                send(exchange, 201, "");
            }
            // COPY, MOVE, LOCK and every other method get 405 here, though a WebDAV server offers
            // at least COPY and MOVE.
            default -> {
                exchange.getResponseHeaders().set("Allow", "PROPFIND, GET, PUT, DELETE, MKCOL");
                send(exchange, 405, "Method not allowed");
            }
        }
    }

    /** Maps a decoded URL path into the folder; "." and ".." segments are refused. */
    private Path resolve(String urlPath) {
        if (urlPath == null || !urlPath.startsWith("/")) return null;
        Path path = root;
        for (String segment : urlPath.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..") || segment.indexOf('\\') >= 0) return null;
            path = path.resolve(segment);
        }
        return path.normalize().startsWith(root) ? path : null;
    }

    private void property(StringBuilder xml, Path path) throws IOException {
        boolean folder = Files.isDirectory(path);
        List<String> segments = new ArrayList<>();
        for (Path part : root.relativize(path)) if (!part.toString().isEmpty()) segments.add(part.toString());
        String href = "/" + String.join("/", segments) + (folder && !segments.isEmpty() ? "/" : "");
        try { href = new URI(null, null, href, null).getRawPath(); }
        catch (java.net.URISyntaxException error) { throw new IOException(error); }
        xml.append("<d:response><d:href>").append(escape(href)).append("</d:href><d:propstat><d:prop>")
                .append("<d:displayname>").append(escape(segments.isEmpty() ? "" : segments.get(segments.size() - 1)))
                .append("</d:displayname><d:resourcetype>").append(folder ? "<d:collection/>" : "")
                .append("</d:resourcetype>");
        if (!folder) xml.append("<d:getcontentlength>").append(Files.size(path)).append("</d:getcontentlength>");
        xml.append("<d:getlastmodified>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Files.getLastModifiedTime(path).toInstant().atOffset(ZoneOffset.UTC)))
                .append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        if (code != 204 && body.length > 0) exchange.getResponseBody().write(body);
    }
}
