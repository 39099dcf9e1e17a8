package org.talend.components.qlik.service;

import java.io.Serializable;

import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Configurer;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Query;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

@UseConfigurer(QlikRestClient.QlikAuthConfigurer.class)
@Service
public interface QlikRestClient extends HttpClient, Serializable {

    /**
     * The limit caps how many entries are returned; the health check passes 1 to keep the probe
     * small.
     */
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> listFiles(@Base final String baseUrl, @Query("limit") final int limitFiles,
            @ConfigurerOption("apiKey") final String authKey);

    /**
     * The file name travels as a query parameter, and includeFolders is sent as a boolean query
     * value.
     */
    @UseConfigurer(QlikAuthConfigurer.class)
    @Request(method = "GET", path = "/api/v1/data-files")
    Response<JsonObject> retrieveFileIdByName(@Base final String baseUrl,
            @ConfigurerOption("apiKey") final String authKey, @Query("name") final String fileName,
            @Query("includeFolders") final boolean includeFolders);

    @Slf4j
    final class QlikAuthConfigurer implements Configurer {

        public static final String API_KEY_CONF = "apiKey";

        public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
            log.debug("Configure API key authentication.");
            final String token = configuration.get(API_KEY_CONF, String.class);
            // An absent key produces the literal header "Bearer null"; the health check rejects
            // empty keys before calling.
            connection.withHeader("Authorization", "Bearer " + token);
        }
    }
}
