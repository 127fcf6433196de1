// Stand-in for the app's backend server: the HTTPS front of the stub (see the class comment below).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend server (hosts www.app-server.example, www.service.example,
 * www.moments.example, www.app-host.example, api.example): HTTPS on 127.0.0.1:443 answering
 * /v2022/android/&lt;name&gt;.cshtml (case-insensitive) from the in-memory state of {@link Backend}.
 * JDK only. Usage: java stubs.server.StubServer [dir [port [seed file]]]; the certificate (key store
 * server.p12, trust store truststore.p12, PEM server.pem, password "changeit", PKCS12) is made with
 * keytool in dir, or reused. Prints "STUB-SERVER READY" once listening; exits when stdin closes.
 */
public final class StubServer {
    static final String PASS = "changeit";
    static final String HOSTS = "dns:www.app-server.example,dns:www.service.example,dns:www.moments.example,"
            + "dns:www.app-host.example,dns:api.example";
    private static final Pattern PAGE = Pattern.compile("/v2022/android/([a-z0-9_]+)\\.cshtml");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(args.length > 0 ? args[0] : "target/stub-server").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path seed = Paths.get(args.length > 2 ? args[2] : "stubs/server/seed.txt");

        Path ks = certificate(dir);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Backend backend = new Backend(seed);
        backend.reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> handle(ex, backend));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("STUB-SERVER READY https://127.0.0.1:" + port + " " + dir);
        System.out.flush();
        // Dies with the parent: the launcher keeps our stdin open as long as it lives.
        while (System.in.read() != -1) {
            // discard
        }
        server.stop(0);
        System.exit(0);
    }

    /** Makes (or reuses) the key store, its PEM certificate and a trust store holding it; returns the key store. */
    static Path certificate(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Path ks = dir.resolve("server.p12"), pem = dir.resolve("server.pem"), ts = dir.resolve("truststore.p12");
        if (!Files.exists(ks)) {
            Files.deleteIfExists(pem);
            Files.deleteIfExists(ts);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.app-server.example, O=Stub server", "-ext", "SAN=" + HOSTS,
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        }
        if (!Files.exists(ts)) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", ks.toString(), "-storetype", "PKCS12",
                    "-storepass", PASS, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", pem.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS);
        }
        return ks;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private static void handle(HttpExchange ex, Backend backend) throws IOException {
        Backend.Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), q);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                multipart(body, type, q, files);
            } else {
                form(new String(body, StandardCharsets.ISO_8859_1), q);
            }
            Matcher m = PAGE.matcher(ex.getRequestURI().getPath().toLowerCase(Locale.ROOT));
            reply = m.matches() ? backend.answer(m.group(1), q, files.get("uploadedfile"))
                    : new Backend.Reply(404, "text/plain", "No such page".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Backend.Reply(500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // The server closes a connection whose request asked for it; saying so keeps the client
        // from reusing the closed connection for its next request (which then fails as reset).
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Adds the fields of an application/x-www-form-urlencoded string (URL-decoded as UTF-8). */
    static void form(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) q.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Parses multipart/form-data as a web server does: a body that ends before its closing
     * boundary is refused (IOException, answered 500). Parts with a filename go to files; the
     * others are URL-decoded (the app URL-encodes every field value) into q.
     */
    static void multipart(byte[] body, String type, Map<String, String> q, Map<String, byte[]> files) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first boundary has no CRLF in front of it: search from a virtual CRLF before the body.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        if (pos < 0) throw new IOException("Multipart body without a boundary");
        while (true) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break; // closing boundary
            int head = indexOf(data, "\r\n".getBytes(), start);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(), start);
            if (head < 0 || headEnd < 0) throw new IOException("Unexpected end of multipart body: no closing boundary");
            String headers = new String(data, head + 2, Math.max(0, headEnd - head - 2), StandardCharsets.ISO_8859_1);
            int from = headEnd + 4;
            int next = indexOf(data, delim, from);
            if (next < 0) throw new IOException("Unexpected end of multipart body: no closing boundary");
            int to = next;
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] value = java.util.Arrays.copyOfRange(data, from, Math.max(from, to));
                if (headers.contains("filename=")) files.put(name.group(1), value);
                else q.put(name.group(1), decode(new String(value, StandardCharsets.ISO_8859_1)));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
