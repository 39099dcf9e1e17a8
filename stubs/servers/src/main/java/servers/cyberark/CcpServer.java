// Stand-in for the CyberArk Central Credential Provider REST service: GET /AIMWebService/api/accounts?AppID&Safe
// &Folder&Object[&Reason] answers {"Content": secret, ...} for a secret it holds, 404 with an error JSON for one it
// does not, 400 when AppID, Safe or Object is missing. In-memory, plain HTTP on 127.0.0.1.
package servers.cyberark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.json.Json;

public class CcpServer {

    private final Secrets secrets = new Secrets();

    private HttpServer server;

    public Secrets secrets() {
        return secrets;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL ("http://127.0.0.1:port/"). */
    public String start() throws IOException {
        return start(0);
    }

    public String start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/AIMWebService/api/accounts", this::accounts);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void accounts(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = secrets.query(exchange);
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "BadMethod", "Only GET is served");
            return;
        }
        // The real service can also find an account by other criteria, such as a Query or
        // UserName; this stub needs AppID, Safe and Object every time.
        for (final String required : new String[] { "AppID", "Safe", "Object" }) {
            if (params.getOrDefault(required, "").isEmpty()) {
                send(exchange, 400, "MissingParameter", "Query parameter " + required + " is missing");
                return;
            }
        }
        final String secret = secrets.find(params);
        if (secret == null) {
            send(exchange, 404, "NotFound", "Password object matching query [Safe=" + params.get("Safe") + ";Folder="
                    + params.getOrDefault("Folder", "root") + ";Object=" + params.get("Object") + "] was not found for application "
                    + params.get("AppID"));
            return;
        }
        // UserName and Name both just echo the Object parameter, and no other account properties
        // are returned, whereas the real service answers with the account's stored properties.
        Secrets.send(exchange, 200, "application/json", Json.createObjectBuilder().add("Content", secret)
                .add("UserName", params.get("Object")).add("Safe", params.get("Safe"))
                .add("Folder", params.getOrDefault("Folder", "root")).add("Name", params.get("Object")).build().toString());
    }

    private static void send(final HttpExchange exchange, final int status, final String code, final String message) throws IOException {
        Secrets.send(exchange, status, "application/json",
                Json.createObjectBuilder().add("ErrorCode", code).add("ErrorMsg", message).build().toString());
    }

    /** Runs by hand: args "[--port N] appId/safe/folder/object=secret ...". */
    public static void main(final String[] args) throws IOException {
        final CcpServer ccp = new CcpServer();
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else {
                ccp.secrets().put(args[i]);
            }
        }
        System.out.println("CyberArk CCP stand-in at " + ccp.start(port));
    }
}
