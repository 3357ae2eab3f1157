// Stand-in for the chat server at BuildConfig.SERVER_URL and the portal that ReplyReceiver names,
// which can't be had here: one HTTP server on 127.0.0.1 with its state in memory, written from the
// app's calls only. route() sends the app's two https hosts to it, so the app's code is unchanged.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class ChatServer {

    /** The hosts that the app names: BuildConfig.SERVER_URL's and the portal's. */
    private static final List<String> HOSTS = List.of("chatdesk.example", "chat-portal.example");
    private static final String PORT_PROPERTY = "chatserver.port";

    /** Session token to user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** FCM device token to its user; "" while no session names it. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** Messages that /api/send stored. */
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /** Conversations marked read, as "phone" or "phone?channel=id". */
    public final List<String> read = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> documents = new ConcurrentHashMap<>();
    private final HttpServer server;

    private ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and routes the app's hosts to it. */
    public static ChatServer start() throws IOException {
        ChatServer chat = new ChatServer();
        route(chat.server.getAddress().getPort());
        return chat;
    }

    public void stop() {
        server.stop(0);
    }

    /** The web sign-in's part: a fresh session token for the user. */
    public String signIn(String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    public void putDocument(String path, byte[] bytes) {
        documents.put(path, bytes);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] doc = documents.get(path);
                if (doc == null) reply(ex, 404, "{\"error\":\"not found\"}");
                else reply(ex, 200, doc);
            } else if (auth != null && user == null) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.equals("/api/fcm-register")) {
                deviceTokens.put(new JSONObject(body).getString("token"), user != null ? user : "");
                reply(ex, 200, "{\"success\":true}");
            } else if (user == null) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.equals("/api/send")) {
                send(ex, new JSONObject(body));
            } else if (path.startsWith("/api/conversations/") && path.endsWith("/read")) {
                String phone = path.substring("/api/conversations/".length(), path.length() - "/read".length());
                String query = ex.getRequestURI().getQuery();
                read.add(query != null ? phone + "?" + query : phone);
                reply(ex, 200, "{\"success\":true}");
            } else {
                reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void send(HttpExchange ex, JSONObject message) throws IOException {
        String to = message.optString("to", "");
        if (to.isEmpty()) {
            reply(ex, 400, "{\"error\":\"missing recipient\"}");
        } else if (message.optString("text", "").isBlank()) {
            reply(ex, 400, "{\"error\":\"empty message\"}");
        } else if (to.startsWith("grp-")) {
            reply(ex, 409, "{\"needsConfirm\":true}");
        } else {
            String id = "msg-" + (sent.size() + 1);
            sent.add(message);
            reply(ex, 200, "{\"success\":true,\"id\":\"" + id + "\"}");
        }
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Points the app's https hosts at 127.0.0.1:port. The JVM takes one URL handler factory, so it
     * is installed once and reads the port of the newest server.
     */
    private static synchronized void route(int port) {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) throw new IOException("no network for " + url.getHost());
                int stub = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return new URL("http", "127.0.0.1", stub, url.getFile()).openConnection();
            }
        });
    }
}
