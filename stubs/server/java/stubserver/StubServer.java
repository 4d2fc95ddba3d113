// Stand-in for the app's backend (ApiClient.BASE_URL, https://service.example/app/api/), which can't be
// had here: an HTTP server on 127.0.0.1 (the JDK's HttpServer, JSON by Gson) whose state lives in memory,
// loaded from seed.json beside this file. This file does the HTTP part; Api.java does the endpoints.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Api api;

    private StubServer(HttpServer http) {
        this.http = http;
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(
                StubServer.class.getClassLoader().getResourceAsStream("stubserver/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubserver/seed.json not found on the class path", e);
        }
        this.api = new Api(seed, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/app/api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The code that the latest send_otp made for this phone (digits only), or null. */
    public String lastOtp(String phone) {
        synchronized (api) {
            return api.lastOtp(phone);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub-server] " + server.baseUrl());
        // HttpServer's dispatcher thread keeps the process running.
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                Api.StoredFile file;
                synchronized (api) {
                    file = api.file(path);
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, file.type(), file.data());
                }
                return;
            }
            int status = 200;
            JsonObject out;
            try {
                if (!path.startsWith("/app/api/")) throw new Api.Fail(404, "not_found", "없는 주소입니다: " + path);
                Req req = new Req(ex, path.substring("/app/api/".length()));
                synchronized (api) {
                    out = api.route(req);
                }
            } catch (Api.Fail f) {
                status = f.status;
                out = f.body();
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out = new Api.Fail(500, "server_error", String.valueOf(e)).body();
            }
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** One request: its route (the path after /app/api/), query, token, and a JSON or multipart body. */
    static final class Req {
        final String route;
        final String bearer;
        private final Map<String, String> query = new HashMap<>();
        private final byte[] body;
        private final String contentType;

        Req(HttpExchange ex, String route) throws IOException {
            this.route = route;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            this.bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            this.body = ex.getRequestBody().readAllBytes();
            this.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String q(String name) {
            return query.get(name);
        }

        long ql(String name) {
            try {
                return Long.parseLong(query.getOrDefault(name, "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The JSON object body; an empty or non-object body reads as {}. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** multipart/form-data parts by name. */
        Map<String, Part> parts() {
            Map<String, Part> parts = new HashMap<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!b.find()) return parts;
            byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2; // past the boundary and its CRLF ("--" ends the body)
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = find(head, ";\\s*name=\"([^\"]*)\"");
                if (name != null) {
                    parts.put(name, new Part(find(head, ";\\s*filename=\"([^\"]*)\""),
                            find(head, "(?im)^content-type:\\s*([^;\\r\\n]+)"),
                            Arrays.copyOfRange(body, headEnd + 4, next - 2)));
                }
                pos = next;
            }
            return parts;
        }

        private static String find(String text, String regex) {
            Matcher m = Pattern.compile(regex).matcher(text);
            return m.find() ? m.group(1).trim() : null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    record Part(String filename, String type, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8).trim();
        }
    }
}
