/*
 * Declares the HTTP calls to the Qlik REST API, which the component framework turns into requests.
 * They cover data-file lookups, spaces and connections, knowledge bases with their data sources,
 * and indexing of those sources. Each call carries the API key as the apiKey configurer option,
 * and QlikAuthConfigurer turns that key into a bearer Authorization header before the request is
 * sent. Calls return a Response whose status the callers check themselves. List calls give back
 * the first page only, and further pages come through fetchPage.
 */
package org.talend.components.qlik.service;

import java.io.InputStream;
import java.io.Serializable;

import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Configurer;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Query;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

/**
 * Applies to every request of the interface, so no method has to build the Authorization header
 * itself.
 */
@UseConfigurer(QlikRestClient.QlikAuthConfigurer.class)
@Service
public interface QlikRestClient extends HttpClient, Serializable {

    /**
     * limit caps how many data files one response lists; the health check passes 1 because only
     * the status matters there.
     */
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> listFiles(@Base final String baseUrl, @Query("limit") final int limitFiles,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * Lists data files whose name matches fileName; includeFolders decides whether folders are
     * listed too.
     */
    @UseConfigurer(QlikAuthConfigurer.class)
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> retrieveFileIdByName(@Base final String baseUrl,
            @ConfigurerOption("apiKey") final String authKey, @Query("name") final String fileName,
            @Query("includeFolders") final boolean includeFolders);

    /**
     * Data files of the personal (default) space with that name.
     */
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> retrieveFileIdByNameInDefaultSpace(@Base final String baseUrl,
            @ConfigurerOption("apiKey") final String authKey, @Query("name") final String fileName,
            @Query("includeFolders") final boolean includeFolders);

    /**
     * Data files of the connection (space) with that name.
     */
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> retrieveFileIdByNameAndConnectionId(@Base final String baseUrl,
            @ConfigurerOption("apiKey") final String authKey, @Query("name") final String fileName,
            @Query("connectionId") final String connectionId, @Query("includeFolders") final boolean includeFolders);

    /**
     * dataFileId fills the {id} path segment, so the response is that single data-file record.
     */
    @Request(method = "GET", path = "/api/v1/data-files/{id}")
    Response<JsonObject> fetchDataFile(@Base final String baseUrl, @Path("id") final String dataFileId,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * Gives the connection that holds personal-space data files; its id is the kind of value the
     * connectionId query of retrieveFileIdByNameAndConnectionId takes.
     */
    @Request(method = "GET", path = "/api/v1/data-files/connections/personal")
    Response<JsonObject> fetchDataFileConnectionForDefaultSpace(@Base final String baseUrl,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * Lists data connections narrowed by the spaceId query.
     */
    @Request(method = "GET", path = "/api/v1/data-connections")
    Response<JsonObject> fetchDataFileConnectionForSpace(@Base final String baseUrl, @Query("spaceId") final String spaceId,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * Returns only the first page; UIActionService.suggest follows links.next.href through
     * fetchPage for the rest.
     */
    @Request(method = "GET", path = "/api/v1/spaces")
    Response<JsonObject> listSpaces(@Base final String baseUrl, @ConfigurerOption("apiKey") final String authKey);

    /**
     * Like listSpaces, this returns only the first page of knowledge bases.
     */
    @Request(method = "GET", path = "/api/v1/knowledgebases")
    Response<JsonObject> listKnowledgeBases(@Base final String baseUrl, @ConfigurerOption("apiKey") final String authKey);

    /**
     * A further page of a list, from the links.next.href of the previous one.
     */
    @Request(method = "GET")
    Response<JsonObject> fetchPage(@Base final String pageUrl, @ConfigurerOption("apiKey") final String authKey);

    /**
     * The body comes back as a raw InputStream rather than a JsonObject, so the caller must read
     * and close it.
     */
    @Request(method = "GET", path = "/api/v1/knowledgebases/{kbId}")
    Response<InputStream> fetchKnowledgeBase(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * The body string is sent as given, so contentType must describe it, for example
     * application/json.
     */
    @Request(method = "POST", path = "/api/v1/knowledgebases/{kbId}/datasources")
    Response<JsonObject> createDataSource(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @ConfigurerOption("apiKey") final String authKey, @Header("Content-Type") final String contentType,
            final String body);

    /**
     * Sends a new definition for data source dsId of knowledge base kbId; as with
     * createDataSource, contentType must match the body.
     */
    @Request(method = "PUT", path = "/api/v1/knowledgebases/{kbId}/datasources/{dsId}")
    Response<JsonObject> updateDataSource(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @Path("dsId") final String dataSourceId, @ConfigurerOption("apiKey") final String authKey,
            @Header("Content-Type") final String contentType, final String body);

    /**
     * Sends no body; both ids must be given for the path to resolve.
     */
    @Request(method = "DELETE", path = "/api/v1/knowledgebases/{kbId}/datasources/{dsId}")
    Response<JsonObject> deleteDataSource(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @Path("dsId") final String dataSourceId, @ConfigurerOption("apiKey") final String authKey);

    /**
     * Starts indexing every file of the data source (202).
     */
    @Request(method = "POST", path = "/api/v1/knowledgebases/{kbId}/datasources/{dsId}/actions/sync")
    Response<JsonObject> indexAllDataSourceFiles(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @Path("dsId") final String dataSourceId, @ConfigurerOption("apiKey") final String authKey);

    /**
     * Starts indexing the files the body names, {"files":[name...]} (202).
     */
    @Request(method = "POST", path = "/api/v1/knowledgebases/{kbId}/datasources/{dsId}/actions/sync-files")
    Response<JsonObject> indexDataSourceFiles(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @Path("dsId") final String dataSourceId, @ConfigurerOption("apiKey") final String authKey,
            @Header("Content-Type") final String contentType, final String body);

    /**
     * Indexations of the data source, newest first ({"data":[{"status":...}]}); 404 when it was never indexed.
     */
    @Request(method = "GET", path = "/api/v1/knowledgebases/{kbId}/datasources/{dsId}/histories")
    Response<JsonObject> fetchIndexationHistory(@Base final String baseUrl, @Path("kbId") final String knowledgeBaseId,
            @Path("dsId") final String dataSourceId, @ConfigurerOption("apiKey") final String authKey);

    /**
     * Runs before each request and reads the key that the call passed under the apiKey option.
     */
    @Slf4j
    final class QlikAuthConfigurer implements Configurer {

        public static final String API_KEY_CONF = "apiKey";

        public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
            log.debug("Configure API key authentication.");
            // If a call passed null as the key, the header becomes "Bearer null" and the server is
            // left to reject it.
            final String token = configuration.get(API_KEY_CONF, String.class);
            connection.withHeader("Authorization", "Bearer " + token);
        }
    }
}
