// Stand-in for the maker's dictionary provider using presigned URLs: asks the producer
// (GET <producerUrl>/dictionaries/<tenant>?version=<v>, bearer token) for the URL of the dictionary
// jar, downloads and extracts it, and opens it.
package org.talend.tsd.dictionary.provider.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.talend.dataquality.semantic.api.DeletableDictionarySnapshotOpener;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.tsd.dictionary.provider.config.DictionaryProviderProperties;
import org.talend.tsd.maven.connector.resttemplate.config.RestTemplateConnectorProperties;
import org.talend.tsd.maven.connector.service.JarService;

public class RestTemplateDictionaryProvider {

    private final DictionaryProviderProperties properties;

    private final RestTemplateConnectorProperties connector;

    private final JarService jarService;

    private final DeletableDictionarySnapshotOpener opener;

    private final HttpClient client = HttpClient.newHttpClient();

    public RestTemplateDictionaryProvider(final DictionaryProviderProperties properties,
            final RestTemplateConnectorProperties connector, final JarService jarService,
            final DeletableDictionarySnapshotOpener opener) {
        this.properties = properties;
        this.connector = connector;
        this.jarService = jarService;
        this.opener = opener;
    }

    public DeletableDictionarySnapshot getBy(final String tenantId, final Long version) {
        try {
            final String tenant = URLEncoder.encode(tenantId, StandardCharsets.UTF_8);
            final HttpResponse<String> answer = client.send(HttpRequest
                    .newBuilder(URI.create(connector.getProducerUrl().replaceAll("/+$", "") + "/dictionaries/" + tenant
                            + (version == null ? "" : "?version=" + version)))
                    .header("Authorization", "Bearer " + connector.getPersonalAccessToken())
                    .header("Accept", "application/json")
                    .build(), HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() != 200) {
                throw new IllegalStateException(
                        "Dictionary producer answered " + answer.statusCode() + ": " + answer.body());
            }
            final JsonObject presigned;
            try (JsonReader reader = Json.createReader(new StringReader(answer.body()))) {
                presigned = reader.readObject();
            }
            final long resolved = presigned.getJsonNumber("version").longValue();
            final HttpResponse<InputStream> download = client.send(
                    HttpRequest.newBuilder(URI.create(presigned.getString("url"))).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (download.statusCode() != 200) {
                download.body().close();
                throw new IllegalStateException("Dictionary download answered " + download.statusCode());
            }
            final Path tenantFolder = Paths.get(properties.getFolder(), tenantId);
            Files.createDirectories(tenantFolder);
            final Path jar = tenantFolder.resolve("semantics-" + resolved + "-" + UUID.randomUUID() + ".jar");
            try (InputStream in = download.body()) {
                Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
            }
            final Path folder = tenantFolder.resolve(resolved + "-" + UUID.randomUUID());
            try {
                jarService.extract(jar, folder);
            } finally {
                Files.deleteIfExists(jar);
            }
            return opener.open(folder, connector.isDeleteOnClose());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot fetch the dictionary of tenant " + tenantId, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
