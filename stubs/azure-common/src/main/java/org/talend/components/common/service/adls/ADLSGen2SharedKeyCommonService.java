// Stand-in for the maker's shared Azure connection library: only the members 033_ee calls.
package org.talend.components.common.service.adls;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.talend.components.common.connection.adls.AdlsGen2Connection;
import org.talend.sdk.component.api.service.Service;

/**
 * ADLS Gen2 (DFS REST API) calls signed with the account's shared key. The service URL is
 * https://account.dfs.endpointSuffix, or endpointSuffix/account when the suffix is itself a URL (an emulator).
 */
@Service
public class ADLSGen2SharedKeyCommonService implements Serializable {

    private static final String VERSION = "2021-08-06";

    private transient HttpClient client;

    /** Deletes a path (recursively); a missing path is no error. */
    public void pathDelete(final AdlsGen2Connection connection, final String fileSystem, final String path) {
        final HttpResponse<String> response = send(connection, "DELETE", fileSystem, path, Map.of("recursive", "true"), new byte[0]);
        if (response.statusCode() != 404) {
            check(response);
        }
    }

    /** Creates the remote file from the local one: create, append, flush. */
    public void loadPathFromTempFile(final AdlsGen2Connection connection, final String fileSystem, final String remotePath,
            final Path local) throws IOException {
        final byte[] content = Files.readAllBytes(local);
        check(send(connection, "PUT", fileSystem, remotePath, Map.of("resource", "file"), new byte[0]));
        if (content.length > 0) {
            check(send(connection, "PATCH", fileSystem, remotePath, Map.of("action", "append", "position", "0"), content));
        }
        check(send(connection, "PATCH", fileSystem, remotePath, Map.of("action", "flush", "position", String.valueOf(content.length)),
                new byte[0]));
    }

    private static void check(final HttpResponse<String> response) {
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("ADLS Gen2 " + response.request().method() + " " + response.request().uri() + ": "
                    + response.statusCode() + " " + response.body());
        }
    }

    private HttpResponse<String> send(final AdlsGen2Connection connection, final String method, final String fileSystem,
            final String path, final Map<String, String> query, final byte[] body) {
        final String suffix = connection.getEndpointSuffix() == null ? "core.windows.net" : connection.getEndpointSuffix();
        final String base = suffix.startsWith("http://") || suffix.startsWith("https://")
                ? suffix.replaceAll("/+$", "") + "/" + connection.getAccountName()
                : "https://" + connection.getAccountName() + ".dfs." + suffix;
        final String resource = "/" + fileSystem + "/" + encodePath(path);
        final Map<String, String> sortedQuery = new TreeMap<>(query);
        final StringBuilder queryString = new StringBuilder();
        sortedQuery.forEach((k, v) -> queryString.append(queryString.length() == 0 ? '?' : '&').append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        final String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        final StringBuilder canonical = new StringBuilder().append(method).append('\n') // verb
                .append('\n').append('\n') // content-encoding, content-language
                .append(body.length == 0 ? "" : String.valueOf(body.length)).append('\n') // content-length
                .append('\n').append(body.length == 0 ? "" : "application/octet-stream").append('\n') // md5, type
                .append('\n').append('\n').append('\n').append('\n').append('\n').append('\n') // date, if-*, range
                .append("x-ms-date:").append(date).append('\n').append("x-ms-version:").append(VERSION).append('\n')
                .append('/').append(connection.getAccountName()).append(base.contains("://" + connection.getAccountName() + ".")
                        ? ""
                        : "/" + connection.getAccountName()).append(resource);
        sortedQuery.forEach((k, v) -> canonical.append('\n').append(k.toLowerCase(Locale.ROOT)).append(':').append(v));
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + resource + queryString))
                .header("x-ms-date", date).header("x-ms-version", VERSION)
                .header("Authorization", "SharedKey " + connection.getAccountName() + ":" + sign(connection.getSharedKey(), canonical.toString()))
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        if (body.length > 0) {
            request.header("Content-Type", "application/octet-stream");
        }
        try {
            if (client == null) {
                client = HttpClient.newHttpClient();
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String encodePath(final String path) {
        final StringBuilder out = new StringBuilder();
        for (final String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                out.append(out.length() == 0 ? "" : "/").append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        return out.toString();
    }

    private static String sign(final String key, final String canonical) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (final Exception e) {
            throw new IllegalArgumentException("Invalid shared key", e);
        }
    }
}
