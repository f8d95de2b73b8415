// A replacement for the app's servers, which can't be had here: one small local HTTP server
// (JDK com.sun.net.httpserver) that answers the app's form-encoded POSTs, routed by path.
// It serves only on 127.0.0.1. The licence check always refuses.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    private static final String BASE = "/capsyapicipremiumsystem/";

    private static ReplacementServer running;

    // Set when this copy of the class was loaded by another class loader than the system one
    // (Robolectric loads test classes anew): the server then lives in the system loader's copy,
    // so the port is bound once per JVM, and this object forwards to it.
    private final Object delegate;

    private final Path dataDir;
    private final List<String> statistics = new ArrayList<>();
    private final Set<String> registered = new HashSet<>();
    private final Map<String, Integer> counts = new HashMap<>();

    private ReplacementServer(Object delegate, Path dataDir) {
        this.delegate = delegate;
        this.dataDir = dataDir;
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized ReplacementServer start() throws IOException {
        if (running != null) {
            return running;
        }
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (ReplacementServer.class.getClassLoader() != system) {
            try {
                Class<?> canonical = Class.forName(ReplacementServer.class.getName(), true, system);
                running = new ReplacementServer(canonical.getMethod("start").invoke(null), null);
                return running;
            } catch (ClassNotFoundException e) {
                // Not on the system class path: this copy serves itself.
            } catch (ReflectiveOperationException e) {
                throw new IOException("could not start the server in the system class loader", e);
            }
        }
        int port = Integer.parseInt(System.getProperty("stubs.server.port", "80"));
        Path dataDir = Paths.get(System.getProperty("stubs.dir", "stubs"), "data");
        ReplacementServer instance = new ReplacementServer(null, dataDir);

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", instance::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("[ReplacementServer] serving on 127.0.0.1:" + port + ", data from " + dataDir);
        running = instance;
        return running;
    }

    /** A copy of the recorded statistics, each "code:userId", in arrival order. */
    @SuppressWarnings("unchecked")
    public List<String> statistics() {
        if (delegate != null) {
            return (List<String>) forward("statistics", new Class<?>[0]);
        }
        synchronized (this) {
            return new ArrayList<>(statistics);
        }
    }

    /** Whether a statistic with code 3 has registered this userId. */
    public boolean isRegistered(String userId) {
        if (delegate != null) {
            return (Boolean) forward("isRegistered", new Class<?>[] {String.class}, userId);
        }
        synchronized (this) {
            return registered.contains(userId);
        }
    }

    private Object forward(String method, Class<?>[] types, Object... args) {
        try {
            return delegate.getClass().getMethod(method, types).invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"resultCode\":405}");
            } else if (path.equals(BASE + "capsYapiciGetMessages.php")) {
                sendData(exchange, "messages.json", '[', "{\"result\":", "}");
            } else if (path.equals(BASE + "capsYapiciYarismaBilgi.php")) {
                sendData(exchange, "contest.json", '{', "", "");
            } else if (path.equals(BASE + "capsYapiciStatistics.php")) {
                send(exchange, 200, statistic(parseForm(body)));
            } else if (path.equals(BASE + "capsYapiciCheckPremium.php")) {
                // Licence server: always refuses.
                send(exchange, 200, "{\"resultCode\":1}");
            } else {
                send(exchange, 404, "{\"resultCode\":404}");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"resultCode\":500}");
        } finally {
            exchange.close();
        }
    }

    private String statistic(Map<String, String> form) {
        String code = form.get("statistic_code");
        String userId = form.get("userId");
        if (code == null || !code.matches("[0-4]") || userId == null || userId.isEmpty()) {
            System.out.println("[ReplacementServer] refused statistic: " + form);
            return "{\"resultCode\":2}";
        }
        int resultCode = 0;
        String note;
        synchronized (this) {
            statistics.add(code + ":" + userId);
            if (code.equals("3")) {
                registered.add(userId);
                note = "registered";
            } else if (code.equals("4")) {
                resultCode = registered.contains(userId) ? 0 : 1;
                note = resultCode == 0 ? "known" : "unknown";
            } else {
                int count = counts.merge(code, 1, Integer::sum);
                note = "count " + count;
            }
        }
        System.out.println("[ReplacementServer] statistic " + code + " from " + userId + " (" + note + ")");
        return "{\"resultCode\":" + resultCode + "}";
    }

    /** Sends a data file, wrapped in prefix and suffix, if it starts as the expected JSON value. */
    private void sendData(HttpExchange exchange, String file, char first, String prefix, String suffix)
            throws IOException {
        String json = new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8).trim();
        if (json.isEmpty() || json.charAt(0) != first) {
            throw new IOException(dataDir.resolve(file) + " does not start with " + first);
        }
        send(exchange, 200, prefix + json + suffix);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
