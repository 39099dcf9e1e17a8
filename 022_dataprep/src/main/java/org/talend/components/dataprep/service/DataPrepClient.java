package org.talend.components.dataprep.service;

import java.io.Serializable;

import javax.json.JsonArray;
import javax.json.JsonObject;

import org.talend.components.common.service.http.bearer.BearerAuthConfigurer;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Query;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

/**
 * The HTTP client for the Dataprep API.
 */
public interface DataPrepClient extends HttpClient, Serializable {

    /**
     * @param base Base field set in {@linkplain org.talend.components.dataprep.datastore.PrepDataStore} entity.
     * @param bearerToken the authentication token.
     * @param preparationId the preparation identifier
     * @param versionId the version identifier.
     * @return the preparation recipe.
     */
    @Request(path = "transform/preparations/{preparationId}/recipe", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonObject> retrievePreparation(@Base String base,
            @ConfigurerOption("bearerToken") String bearerToken,
            @Path("preparationId") String preparationId,
            @Query("versionId") String versionId);

    /**
     * The client-app query defaults to "studio" through the overloads below; a null path lists
     * preparations without a path filter.
     */
    @Request(path = "api/preparations", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonArray> findPreparations(@Base String base,
            @ConfigurerOption("bearerToken") String bearerToken,
            @Query("path") String path,
            @Query("client-app") String clientApp);

    /**
     * Lists every preparation for the "studio" client, with no path filter.
     */
    default Response<JsonArray> findPreparations(final String base, final String bearerToken) {
        return findPreparations(base, bearerToken, null, "studio");
    }

    /**
     * Narrows the listing to the given path, still as the "studio" client.
     */
    default Response<JsonArray> findPreparations(final String base, final String bearerToken, final String path) {
        return findPreparations(base, bearerToken, path, "studio");
    }

    @Request(path = "api/folders", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonArray> findFolders(@Base String base, @ConfigurerOption("bearerToken") String bearerToken);

    /**
     * Retrieve preparation versions.
     *
     * @param base Dataprep endpoint.
     * @param bearerToken Dataprep user token.
     * @param preparationId the preparation to retrieve version.
     * @return the JsonArray which contains all version information.
     */
    @Request(path = "api/preparations/{preparationId}/versions", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonArray> findVersions(@Base String base,
            @ConfigurerOption("bearerToken") String bearerToken,
            @Path("preparationId") String preparationId);

    /**
     * @param base base DataPrep endpoint.
     * @param bearerToken autorization bearer.
     * @param preparationId the unique preparation identifier.
     * @param versionId the unique version identifier.
     * @return the JsonObject Schema for the given preparation version.
     */
    @Request(path = "transform/preparations/{preparationId}/schema", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonObject> schema(@Base String base,
            @ConfigurerOption("bearerToken") String bearerToken,
            @Path("preparationId") String preparationId,
            @Query("versionId") String versionId);

    /**
     * Returns the identity of the token owner; the service reads its "tenantId" field.
     */
    @Request(path = "api/v1/identity", method = "GET")
    @UseConfigurer(BearerAuthConfigurer.class)
    Response<JsonObject> retrieveTenantId(@Base String base,
            @Header("Content-Type") String contentType,
            @ConfigurerOption("bearerToken") String bearerToken);

    /**
     * Sends the Authorization header as given, without the bearer configurer, so the caller must
     * supply the full header value.
     */
    @Request(path = "dq/semanticservice/artifacts/{tenantId}/lastVersion", method = "GET")
    Response<JsonObject> retrieveLastVersion(@Base String base,
            @Header("Authorization") String authorization,
            @Header("Content-Type") String contentType,
            @Path("tenantId") String tenantId);

}
