/*
 * Stands in for the symbol-store backend that the plugin uploads mapping files, NDK symbols,
 * React Native sourcemaps and build data to. It is NOT the real service: it accepts one app id
 * and one API token, checks requests only as far as the plugin's uploads need, and writes what
 * it receives into a directory so that tests can look at it.
 *
 * Layout of the store directory:
 *   <app>/<id>/proguard/<filename>       <app>/<id>/sourcemap/<filename>
 *   <app>/<id>/ndk/<arch>/<filename>     <X-EM-AID or "unknown">/<metadataRequestId>/<kind>[-N].json
 * Uploaded files that are zstd-compressed are stored decompressed.
 *
 * Run as a single-file program (needs only the JDK and zstd-jni on the class path):
 *   java -cp zstd-jni.jar SymbolStore.java --port 18080 --dir /tmp/store --app-id abcde --token TOKEN
 */
package symbolstore;

import com.github.luben.zstd.ZstdInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolStore {
    private static final Map<String, String> UPLOADS = Map.of(
            "/v2/store/proguard", "proguard", "/v2/store/sourcemap", "sourcemap", "/v2/store/ndk", "ndk");
    private static final Map<String, String> BUILD_DATA = Map.of(
            "/v2/store/build-data", "build-data", "/v2/store/build-tasks", "build-tasks");
    private static final byte[] ZSTD_MAGIC = {(byte) 0x28, (byte) 0xB5, (byte) 0x2F, (byte) 0xFD};
    private static final Pattern REQUEST_ID = Pattern.compile("\"metadataRequestId\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(\"[^\"]+\"|[^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private final int port;
    private final Path storeDir;
    private final String appId;
    private final String apiToken;
    private HttpServer server;

    public SymbolStore(int port, Path storeDir, String appId, String apiToken) {
        this.port = port;
        this.storeDir = storeDir;
        this.appId = appId;
        this.apiToken = apiToken;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public Path dir() {
        return storeDir;
    }

    /** Thrown to answer a request with an error status. */
    private static final class Reject extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Reject(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One multipart part: a plain field (filename == null) or a file. */
    private static final class Part {
        String filename;
        byte[] data;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply = "{}";
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!UPLOADS.containsKey(path) && !BUILD_DATA.containsKey(path)) {
                throw new Reject(404, "not found");
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                throw new Reject(405, "method not allowed");
            }
            if (UPLOADS.containsKey(path)) {
                storeUpload(UPLOADS.get(path), ex, body);
            } else {
                storeBuildData(BUILD_DATA.get(path), ex, body);
            }
        } catch (Reject r) {
            status = r.status;
            reply = r.getMessage() + "\n";
        } catch (IOException | RuntimeException e) {
            status = 500;
            reply = "error: " + e + "\n";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + path + " " + status);
    }

    private void storeUpload(String kind, HttpExchange ex, byte[] body) throws Reject, IOException {
        Map<String, Part> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String app = field(parts, "app");
        String token = field(parts, "token");
        String id = field(parts, "id");
        String arch = field(parts, "arch");
        Part file = parts.get("file");
        if (app == null || token == null || id == null || file == null || file.filename == null
                || ("ndk".equals(kind) && arch == null)) {
            throw new Reject(400, "missing app, token, id, file" + ("ndk".equals(kind) ? " or arch" : ""));
        }
        String header = ex.getRequestHeaders().getFirst("X-EM-AID");
        if (!app.equals(appId) || (header != null && !header.equals(app))) {
            throw new Reject(400, "unknown app id");
        }
        if (!token.equals(apiToken)) {
            throw new Reject(403, "bad token");
        }
        Path target = storeDir.resolve(safe(app)).resolve(safe(id)).resolve(kind);
        if ("ndk".equals(kind)) {
            target = target.resolve(safe(arch));
        }
        target = target.resolve(safe(file.filename));
        Files.createDirectories(target.getParent());
        Files.write(target, decompress(file.data));
    }

    private void storeBuildData(String kind, HttpExchange ex, byte[] body) throws Reject, IOException {
        String json = new String(body, StandardCharsets.UTF_8);
        if (!json.trim().startsWith("{")) {
            throw new Reject(400, "body is not a JSON object");
        }
        Matcher m = REQUEST_ID.matcher(json);
        if (!m.find()) {
            throw new Reject(400, "missing metadataRequestId");
        }
        String app = ex.getRequestHeaders().getFirst("X-EM-AID");
        Path dir = storeDir.resolve(safe(app == null ? "unknown" : app)).resolve(safe(m.group(1)));
        Files.createDirectories(dir);
        for (int n = 1; ; n++) {
            try {
                Files.write(dir.resolve(kind + (n == 1 ? "" : "-" + n) + ".json"), body, StandardOpenOption.CREATE_NEW);
                return;
            } catch (FileAlreadyExistsException e) {
                // keep every post: try the next counter
            }
        }
    }

    private static String field(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    /** Rejects values that can't be used as a single path component. */
    private static String safe(String name) throws Reject {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")
                || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new Reject(400, "bad path component: " + name);
        }
        return name;
    }

    private static byte[] decompress(byte[] data) throws Reject {
        if (data.length < 4 || !Arrays.equals(Arrays.copyOf(data, 4), ZSTD_MAGIC)) {
            return data;
        }
        try (InputStream in = new ZstdInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new Reject(400, "bad zstd data: " + e.getMessage());
        }
    }

    /** Splits a multipart/form-data body into parts by name, working on bytes. */
    private static Map<String, Part> parseMultipart(String contentType, byte[] body) throws Reject {
        Matcher bm = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/") || !bm.find()) {
            throw new Reject(400, "expected a multipart body");
        }
        String boundary = bm.group(1).replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delim.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, blank, pos);
            int next = headersEnd < 0 ? -1 : indexOf(body, delim, headersEnd + 4);
            if (next < 0) {
                throw new Reject(400, "truncated multipart body");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                Part part = new Part();
                Matcher filename = PART_FILENAME.matcher(headers);
                part.filename = filename.find() ? filename.group(1) : null;
                part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
                parts.put(name.group(1), part);
            }
            pos = next + delim.length;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        if (!opts.containsKey("--dir") || !opts.containsKey("--app-id") || !opts.containsKey("--token")) {
            System.err.println("usage: SymbolStore [--port N] --dir DIR --app-id ID --token TOKEN");
            System.exit(2);
        }
        SymbolStore store = new SymbolStore(Integer.parseInt(opts.getOrDefault("--port", "0")),
                Paths.get(opts.get("--dir")), opts.get("--app-id"), opts.get("--token"));
        System.out.println("symbol store listening on http://127.0.0.1:" + store.start());
    }
}
