/*
 * Declarative HTTP client for the data-governance sprint API; the component framework implements
 * it from the annotations. Each call takes a base URL, a bearer token passed to the configurer as
 * the bearerToken option, and a sprint-context header value. Responses are read as JSON objects.
 * DSConfigurer is applied to every request: it adds an Accept: application/json header and then
 * lets BearerAuthConfigurer apply the token.
 */
package org.talend.components.stewardship.service;

import java.io.Serializable;

import javax.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.components.common.service.http.bearer.BearerAuthConfigurer;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Configurer;
import org.talend.sdk.component.api.service.http.ConfigurerOption;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

public interface SprintClient extends HttpClient, Serializable {

    /**
     * Fetches one sprint's summary; StewardService reads its "stewards" and "recordDataSchema"
     * arrays.
     */
    @Request(method = "GET",
        path = "/api/data-governance/sprints/{sprintId}/external-integrations/sprint-summary")
    @UseConfigurer(DSConfigurer.class)
    Response<JsonObject> sprintSummary(@Base final String base,
        @ConfigurerOption("bearerToken") final String token, @Path("sprintId") final String sprintId,
        @Header("qlik-external-sprint-context") final String qlikContext);

    /**
     * Lists sprints; UIActionService reads the "sprints" array, taking id, name and status from
     * each item.
     */
    @Request(method = "GET",
        path = "/api/data-governance/sprints/external-integrations/actions/list-sprints")
    @UseConfigurer(DSConfigurer.class)
    Response<JsonObject> listSprints(@Base final String base,
        @ConfigurerOption("bearerToken") final String token,
        @Header("qlik-external-sprint-context") final String qlikContext);

    /**
     * Posts a JSON body to the consume action of one sprint. The caller supplies Content-Type,
     * because DSConfigurer sets only Accept and authentication.
     */
    @Request(method = "POST",
        path = "/api/data-governance/sprints/{sprintId}/external-integrations/records/actions/consume")
    @UseConfigurer(DSConfigurer.class)
    Response<JsonObject> consumeRecords(@Base final String base,
        @ConfigurerOption("bearerToken") final String token, @Path("sprintId") final String sprintId,
        @Header("qlik-external-sprint-context") final String qlikContext,
        @Header("Content-Type") final String contentType, final JsonObject body);

    /**
     * Holds no state other than its BearerAuthConfigurer, which is created once per configurer
     * instance.
     */
    class DSConfigurer implements Configurer {

        private static final Logger log = LoggerFactory.getLogger(DSConfigurer.class);

        private final BearerAuthConfigurer authConfigurer;

        public DSConfigurer() {
            super();
            this.authConfigurer = new BearerAuthConfigurer();
        }

        @Override
        public void configure(final Connection connection,
            final ConfigurerConfiguration configuration) {
            log.debug("Configure DS headers");

            connection.withHeader("Accept", "application/json");

            // Delegates authentication to BearerAuthConfigurer with the same configuration, which
            // carries the bearerToken option bound on each request method.
            authConfigurer.configure(connection, configuration);
        }
    }
}
