// Stand-in for the wrapper library around the CyberArk credential-provider SDK: one password request to the local
// credential provider service on 127.0.0.1:port (protocol of the stand-in service in stubs/servers, servers.cyberark:
// GET /password?AppID&Safe&Folder&Object[&Reason], the password as plain text).
package org.talend.components.cyberark;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class CyberarkWrapperRuntime {

    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final Integer port;

    private final String query;

    public CyberarkWrapperRuntime(final Integer port, final String appId, final String safe, final String folder,
            final String objectName, final String reason) {
        this.port = port;
        final StringBuilder q = new StringBuilder();
        param(q, "AppID", appId);
        param(q, "Safe", safe);
        param(q, "Folder", folder);
        param(q, "Object", objectName);
        param(q, "Reason", reason);
        this.query = q.toString();
    }

    /** The password the provider holds; fails with the provider's message when it gives none. */
    public String getPassword() {
        final HttpResponse<String> answer;
        try {
            answer = CLIENT.send(HttpRequest.newBuilder(URI.create(base(port) + "password?" + query)).timeout(Duration.ofSeconds(30))
                    .GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw new IllegalStateException("The credential provider on port " + port + " cannot be reached: " + e, e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while asking the credential provider", e);
        }
        if (answer.statusCode() != 200) {
            throw new IllegalStateException("The credential provider gave no password (" + answer.statusCode() + "): " + answer.body());
        }
        return answer.body();
    }

    static String base(final Integer port) {
        if (port == null) {
            throw new IllegalArgumentException("No credential provider port given");
        }
        return "http://127.0.0.1:" + port + "/";
    }

    private static void param(final StringBuilder query, final String name, final String value) {
        if (value != null && !value.isEmpty()) {
            query.append(query.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
        }
    }
}
