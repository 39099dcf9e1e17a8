/*
 * Declares an HTTP client that lists indexes and sends the caller's API key as a request header.
 * The key is passed to listIndexes as a configurer option. The nested configurer reads that option
 * back under the same name and sets it as the "Api-Key" header on the connection before the
 * request goes out.
 */
package org.talend.components.pinecone.service;

import java.io.Serializable;

import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Configurer;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

@UseConfigurer(PineRestClient.PineAuthConfigurer.class)
@Service
public interface PineRestClient extends HttpClient, Serializable {

    /**
     * GET to "/indexes" under the base URL given at call time. The apiKey argument is not sent as
     * a parameter; it is handed to the configurer as the "apiKey" option.
     */
    @Request(method = "GET", path = "/indexes")
    Response<JsonObject> listIndexes(@Base final String baseUrl, @ConfigurerOption("apiKey") final String apiKey);



    @Slf4j
    final class PineAuthConfigurer implements Configurer {

        public static final String API_KEY_CONF = "apiKey";

        @Override
        public void configure(final Connection connection, final ConfigurerConfiguration configuration) {
            log.debug("Configure api-key authentication.");
            final String token = configuration.get(API_KEY_CONF, String.class);
            connection.withHeader("Api-Key", token);
        }
    }
}
