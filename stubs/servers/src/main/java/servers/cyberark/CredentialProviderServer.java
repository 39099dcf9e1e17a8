// Stand-in for the local CyberArk Credential Provider service (the agent a machine runs), with a small protocol of
// this project's own: GET /password?AppID&Safe&Folder&Object[&Reason] answers the secret as plain text (404 with a
// message when it holds none, 400 when AppID, Safe or Object is missing); GET /status answers "running".
// In-memory, 127.0.0.1, on the port given (the datastore's credProviderServicePort) or a free one.
package servers.cyberark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

public class CredentialProviderServer {

    private final Secrets secrets = new Secrets();

    private HttpServer server;

    public Secrets secrets() {
        return secrets;
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the port. */
    public int start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/status", exchange -> Secrets.send(exchange, 200, "text/plain", "running"));
        server.createContext("/password", this::password);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void password(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = secrets.query(exchange);
        for (final String required : new String[] { "AppID", "Safe", "Object" }) {
            if (params.getOrDefault(required, "").isEmpty()) {
                Secrets.send(exchange, 400, "text/plain", "Query parameter " + required + " is missing");
                return;
            }
        }
        final String secret = secrets.find(params);
        if (secret == null) {
            Secrets.send(exchange, 404, "text/plain", "Password object [Safe=" + params.get("Safe") + ";Folder="
                    + params.getOrDefault("Folder", "root") + ";Object=" + params.get("Object") + "] was not found for application "
                    + params.get("AppID"));
            return;
        }
        Secrets.send(exchange, 200, "text/plain", secret);
    }

    /** Runs by hand: args "[--port N (default 18923)] appId/safe/folder/object=secret ...". */
    public static void main(final String[] args) throws IOException {
        final CredentialProviderServer provider = new CredentialProviderServer();
        int port = 18923;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else {
                provider.secrets().put(args[i]);
            }
        }
        System.out.println("CyberArk credential provider stand-in on 127.0.0.1:" + provider.start(port));
    }
}
