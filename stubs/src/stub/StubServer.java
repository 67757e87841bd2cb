/*
 * The stand-in server: one HTTPS server on this machine that answers every host name the app
 * calls (the hosts file and key that point the app at it are made by android-prepare.sh). Each
 * module's endpoints live in their own class and keep their state while the server runs.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** What an endpoint gets: the host, path, query and form or JSON body of one request. */
    public static class Call {
        public String host;
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        public String body = "";

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }
    }

    /** What an endpoint answers. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    private static HttpsServer server;

    /** Registers an endpoint under "host/path". */
    public static void on(String hostAndPath, Endpoint endpoint) {
        ENDPOINTS.put(hostAndPath, endpoint);
    }

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        Modules.register();
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub/stub.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in server listening on " + ip + ":443");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            call.path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            call.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(call.body, call.params);
            System.out.println("call " + call.host + call.path);
            Endpoint endpoint = ENDPOINTS.get(call.host + call.path);
            reply = endpoint == null ? new Reply(404, "text/plain", "not found".getBytes()) : endpoint.handle(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The lines of a data file in stubs/data, less blank lines and "#" comments. */
    public static java.util.List<String> data(String file) throws IOException {
        java.util.List<String> lines = new java.util.ArrayList<>();
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                StubServer.class.getResourceAsStream("/stubdata/" + file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; )
                if (!line.isBlank() && !line.startsWith("#"))
                    lines.add(line);
        }
        return lines;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static final Map<String, Command> COMMANDS = new HashMap<>();

    /** What a line on standard input asks of a module, e.g. "version 2". */
    public interface Command {
        void run(String[] words);
    }

    public static void command(String name, Command command) {
        COMMANDS.put(name, command);
    }

    /**
     * Starts the server, then takes commands from standard input, one a line, and answers each
     * with "ok" and the line.
     */
    public static void main(String[] args) throws Exception {
        start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            Command command = COMMANDS.get(words[0]);
            if (command == null) {
                System.out.println("unknown command: " + line);
                continue;
            }
            command.run(words);
            System.out.println("ok " + line.trim());
        }
    }
}
