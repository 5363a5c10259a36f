/*
 * Stand-in for the platform server (https://platform.example), which can't be had here: HTTPS on port
 * 443 of the address that stubs/hosts gives that host, with the build's certificate. It holds a test's
 * sessions (cookie value to user id) and events (JSON by event id), and the tokens that the app registers.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer implements AutoCloseable {
    static final String ORIGIN = "https://platform.example", API = "/api/notifications/";
    public final Map<String, String> sessions = new ConcurrentHashMap<>(), events = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PlatformServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("platform.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(API, this::handle);
        server.start();
    }

    private void handle(HttpExchange x) throws IOException {
        String user = null, body = null;
        for (String cookie : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";"))
            if (user == null) user = sessions.get(cookie.substring(cookie.indexOf('=') + 1).trim());
        String path = x.getRequestURI().getPath();
        int status = 200;
        if (user == null) status = 401;
        else if (path.equals(API + "devices") && x.getRequestMethod().equals("POST")) {
            if (!ORIGIN.equals(x.getRequestHeaders().getFirst("Origin"))) status = 403;
            else try { tokens.put(user, new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("token")); }
            catch (JSONException malformed) { status = 400; }
        } else if ((body = events.get(path.substring(API.length()))) == null) status = 404;
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    @Override public void close() { server.stop(0); }
}
