// Stand-in for the wrapper library around the CyberArk credential-provider SDK: checks that the local credential
// provider service answers on 127.0.0.1:port (GET /status of the stand-in service in stubs/servers).
package org.talend.components.cyberark;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class CyberarkWrapperUtils {

    private CyberarkWrapperUtils() {
    }

    /** Null when the service answers on the port, else why not. */
    public static String checkConnection(final Integer port) {
        try {
            final HttpResponse<String> answer = CyberarkWrapperRuntime.CLIENT.send(
                    HttpRequest.newBuilder(URI.create(CyberarkWrapperRuntime.base(port) + "status")).timeout(Duration.ofSeconds(10)).GET()
                            .build(), HttpResponse.BodyHandlers.ofString());
            return answer.statusCode() == 200 ? null
                    : "The service on port " + port + " answered " + answer.statusCode() + ": " + answer.body();
        } catch (final IllegalArgumentException e) {
            return e.getMessage();
        } catch (final IOException e) {
            return "No credential provider service on port " + port + ": " + e;
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return "Interrupted while checking port " + port;
        }
    }
}
