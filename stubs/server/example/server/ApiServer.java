/*
 * Stand-in for the app's own API server, which these machines don't have: the HTTPS server
 * behind https://{api,service,server,devices,routes,trackme,tracker}.example/track/api.php/api/.
 * It listens on this machine's loopback address, port 443, with a certificate made here by
 * build/server-cert.sh; the test and start JVMs reach it through -Djdk.net.hosts.file and trust it
 * through -Djavax.net.ssl.trustStore (see pom.xml's server.jvmArgs). The endpoints are in Api.
 */
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the server once per JVM and hands requests to Api: params from the query and the
 * form-encoded body, the answer as JSON (200), a refusal as {"error": ...} with its status.
 */
public final class ApiServer {

    static final String PATH = "/track/api.php/api/";

    private static ServerState running;

    private final Api api = new Api();

    private ApiServer() {
    }

    /**
     * Starts the server unless it runs already, and returns its state for tests to read. Robolectric
     * loads test classes again in each sandbox, so a sandbox's copy of this class asks the JVM's
     * own copy (the system class loader's) and reaches its state through a proxy.
     */
    public static ServerState start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (ApiServer.class.getClassLoader() == system) {
            return startHere();
        }
        try {
            Object state = system.loadClass(ApiServer.class.getName()).getMethod("start").invoke(null);
            Class<?> stateType = system.loadClass(ServerState.class.getName());
            return (ServerState) Proxy.newProxyInstance(ServerState.class.getClassLoader(),
                    new Class<?>[] {ServerState.class}, (proxy, method, args) -> {
                        Method target = method.getDeclaringClass() == Object.class
                                ? method : stateType.getMethod(method.getName(), method.getParameterTypes());
                        try {
                            return target.invoke(state, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach the server's class", e);
        }
    }

    // Port 443 is one for the whole machine: while another JVM's tests hold it, wait (5 min at
    // most) instead of failing.
    private static synchronized ServerState startHere() {
        long end = System.currentTimeMillis() + 300_000;
        boolean waited = false;
        while (running == null) {
            try {
                ApiServer server = new ApiServer();
                server.listen();
                running = server.api;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("port 443 stayed busy", e);
                }
                if (!waited) {
                    System.err.println("server stand-in: port 443 is busy, waiting");
                    waited = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for port 443", e);
                }
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
        return running;
    }

    // The key store and its password come from -Dapiserver.keyStore and
    // -Dapiserver.keyStorePassword. TLS is the JVM's default at start: under Robolectric that is
    // Conscrypt, which it puts first among the providers (the JDK's own TLS fails to initialise
    // then), or the JDK's with Conscrypt off. One engine is made at once, so the TLS classes
    // initialise with the providers of this moment.
    private void listen() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("apiserver.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("apiserver.keyStore",
                "target/server/server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tls.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(
                System.getProperty("apiserver.address", "127.0.0.1")), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        // Started from a daemon thread, so that the dispatcher thread is one too: the server
        // never keeps a JVM alive.
        Thread starter = new Thread(server::start, "api-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            body = api.answer(exchange.getRequestMethod(), path, params);
        } catch (Api.Refusal refusal) {
            status = refusal.status;
            body = Map.of("error", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = Map.of("error", String.valueOf(e));
        }
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readForm(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Maps, collections, strings, numbers and null as JSON text. */
    static String json(Object value) {
        if (value == null || value instanceof Number) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(String.valueOf(entry.getKey())))
                        .append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Collection) {
            out.append('[');
            for (Object item : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        out.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
