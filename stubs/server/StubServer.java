/*
 * Stand-in for the app's backend server, which can't be had here. A small HTTP server on loopback
 * only (JDK com.sun.net.httpserver + Gson) that answers the web methods the app calls in the app's
 * protocol, from in-memory tables seeded from seed.json beside this file; every upload is stored
 * in its table. Methods.java holds the table of methods.
 *
 * Tests:  StubServer s = StubServer.start(0); s.baseUrl(); s.table("PEDIDOS"); s.stop();
 * Alone (from the project root, after mvn -q compile; android-all and kotlin-stdlib are there only
 * for app.codec.AesCipher, whose Base64 alphabet lives in the Application class):
 *   M=~/.m2/repository; java -cp target/classes:$M/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar:\
 *   $M/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar:\
 *   $M/org/jetbrains/kotlin/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar server.StubServer 8080
 * The seed is stubs/server/seed.json under the working directory (or -Dstub.seed=..., or the 2nd argument);
 * the files after it add their rows to it (stubs/server/seed-update.json: a newer version of the app published).
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** Numeric dates ("FechaNumerica") are 17 digits, yyyyMMddHHmmssSSS, as the app expects. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Methods methods;
    private long clock;
    /** Whether each request answered is printed (main() sets it): its method and fields, each cut short. */
    private boolean log;

    private StubServer(int port, Reader seed) throws IOException {
        load(seed);
        methods = new Methods(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Adds the rows of a seed file to the tables. */
    private synchronized void load(Reader seed) {
        JsonObject data = JsonParser.parseReader(seed).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (!e.getValue().isJsonArray()) continue; // "_nota" and the like
            for (JsonElement row : e.getValue().getAsJsonArray()) t(e.getKey()).add(row.getAsJsonObject());
        }
    }

    /** Starts on 127.0.0.1:port (0 = a free port), seeded from stubs/server/seed.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Same, with another seed file (null = the default one). */
    public static StubServer start(int port, Path seed) throws IOException {
        if (seed == null) seed = Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json"));
        InputStream in = Files.exists(seed) ? Files.newInputStream(seed) : StubServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("seed.json not found: " + seed.toAbsolutePath());
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new StubServer(port, r);
        }
    }

    /** "http://127.0.0.1:PORT/": the base the app appends its folders (MSCGeneral/ ...) to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the rows of one table (seeded or uploaded); PETICIONES lists every request received. */
    public synchronized List<JsonObject> table(String name) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : t(name)) copy.add(row.deepCopy());
        return copy;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Paths.get(args[1]) : null);
        for (int i = 2; i < args.length; i++) { // more rows over the seed, such as a newer version published (seed-update.json)
            try (Reader r = Files.newBufferedReader(Paths.get(args[i]), StandardCharsets.UTF_8)) {
                s.load(r);
            }
        }
        s.log = true;
        if (!Methods.cipherAvailable())
            System.err.println("app.codec.AesCipher cannot be loaded: encrypted fields (t_str00..02) stay unread");
        System.out.println("Stand-in server listening on " + s.baseUrl());
    }

    // ---- store, used by Methods under the server's lock ----

    List<JsonObject> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JsonObject insert(String table, JsonObject row) {
        t(table).add(row);
        return row;
    }

    /** Next value of an integer key: one above the largest in the table. */
    long nextId(String table, String field) {
        long max = 0;
        for (JsonObject row : t(table)) max = Math.max(max, Methods.L(row, field));
        return max + 1;
    }

    /** A numeric date that grows with every call, so each change is newer than the last one. */
    long stamp() {
        clock = Math.max(clock + 1, Long.parseLong(LocalDateTime.now().format(STAMP)));
        return clock;
    }

    /** One line for the last request received: verb, method, status and fields. */
    private void print(int status) {
        JsonObject req = t("PETICIONES").get(t("PETICIONES").size() - 1);
        StringBuilder line = new StringBuilder("stand-in: " + req.get("Verbo").getAsString() + " " + req.get("Ruta").getAsString() + " -> " + status);
        for (Map.Entry<String, JsonElement> e : new java.util.TreeMap<>(req.getAsJsonObject("Parametros").asMap()).entrySet()) {
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            line.append(' ').append(e.getKey()).append('=').append(v.length() > 160 ? v.substring(0, 157) + "..." : v);
        }
        System.out.println(line);
    }

    private void handle(HttpExchange ex) throws IOException {
        Methods.Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = methods.serve(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body);
                if (log) print(reply.status);
            }
        } catch (Exception e) {
            reply = Methods.Reply.json(500, Methods.o("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }
}
