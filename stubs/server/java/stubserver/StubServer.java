// Stand-in for the app's backend (ApiClient.BASE_URL, https://service.example/app/api/), which can't be
// had here: an HTTP server on 127.0.0.1 (the JDK's HttpServer, JSON by Gson) whose state lives in memory,
// loaded from seed.json beside this file. This file does the HTTP part; Api.java does the endpoints.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private volatile Api api;

    private StubServer(HttpServer http) throws IOException {
        this.http = http;
        load();
    }

    /** Puts the state back to the seed (sessions and stored files go too), so that a test starts from it. */
    public void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() throws IOException {
        InputStream seed = StubServer.class.getClassLoader().getResourceAsStream("stubserver/seed.json");
        if (seed == null) throw new FileNotFoundException("stubserver/seed.json is not on the class path");
        try (Reader in = new InputStreamReader(seed, UTF_8)) {
            api = new Api(JsonParser.parseReader(in).getAsJsonObject(), "http://127.0.0.1:" + http.getAddress().getPort());
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
            server.http.createContext("/", server::handle);
            server.http.start();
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

    /** The code that the latest send_otp made for this phone, or null. */
    public String lastOtp(String phone) {
        synchronized (api) {
            return api.lastOtp(phone);
        }
    }

    /** Port from args[0] (default 8080); HttpServer's thread keeps the process running. */
    public static void main(String[] args) {
        System.out.println("[stub-server] " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object out;
        try {
            synchronized (api) {
                if (path.startsWith("/files/")) { // uploads, served back without a token
                    Api.StoredFile file = api.file(path);
                    if (file == null) throw new Api.Fail(404, "not_found", "없는 파일입니다: " + path);
                    send(ex, 200, file.type(), file.data());
                    return;
                }
                if (!path.startsWith("/app/api/")) throw new Api.Fail(404, "not_found", "없는 주소입니다: " + path);
                out = api.route(new Req(ex, path.substring("/app/api/".length())));
            }
        } catch (Api.Fail f) {
            status = f.status;
            out = f.body();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = new Api.Fail(500, "server_error", e.toString()).body();
        }
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** One request: its route (the path after /app/api/), query, bearer token, and a JSON or multipart body. */
    static final class Req {
        final String route, bearer;
        private final Map<String, String> query = new HashMap<>();
        private final byte[] body;
        private final String contentType;

        Req(HttpExchange ex, String route) throws IOException {
            this.route = route;
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            bearer = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            body = ex.getRequestBody().readAllBytes();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        }

        String q(String name) {
            return query.get(name);
        }

        /** The JSON object body; an empty or non-object body reads as {}. */
        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The parts of a multipart/form-data body, by name. */
        Map<String, Part> parts() {
            Map<String, Part> parts = new HashMap<>();
            String boundary = find(contentType, "boundary=\"?([^\";]+)");
            if (boundary == null) return parts;
            // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged
            for (String chunk : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                String head = headEnd < 0 ? "" : new String(chunk.substring(0, headEnd).getBytes(ISO_8859_1), UTF_8);
                String name = find(head, ";\\s*name=\"([^\"]*)\"");
                if (name != null) {
                    parts.put(name, new Part(find(head, ";\\s*filename=\"([^\"]*)\""), find(head, "(?im)^content-type:\\s*([^;\\r\\n]+)"),
                            chunk.substring(headEnd + 4).getBytes(ISO_8859_1)));
                }
            }
            return parts;
        }

        private static String find(String text, String regex) {
            Matcher m = Pattern.compile(regex).matcher(text);
            return m.find() ? m.group(1).trim() : null;
        }
    }

    record Part(String filename, String type, byte[] data) {
        String text() {
            return new String(data, UTF_8).trim();
        }
    }
}
