/*
 * Backs the component's interactive UI actions: a connection health check, suggestion lists for
 * the latest dictionary version, preparation ids and preparation versions, and schema discovery.
 * Every action except the dictionary lookup first builds a token context from the data store; most
 * then pass it to the dataprep service for the remote calls and map the result into suggestion
 * items or a record schema. The dictionary lookup instead works out a URL and token from its raw
 * arguments and caches the fetched version.
 */
package org.talend.components.dataprep.service;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.components.dataprep.datastore.PrepDataStore.AuthenticationType;
import org.talend.components.dataprep.datastore.PrepDataStore.Endpoint;
import org.talend.components.dataprep.datastore.authentication.PATAuthentication;
import org.talend.components.dataprep.processor.Configuration;
import org.talend.components.dataprep.security.PreparationToken;
import org.talend.components.dataprep.security.TokenContext;
import org.talend.components.dataprep.service.schema.SchemaBuilder;
import org.talend.components.dataprep.service.security.SecurityService;
import org.talend.components.dataprep.service.security.TokenService;
import org.talend.components.dataprep.service.versions.PreparationReferences;
import org.talend.components.dataprep.service.versions.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.healthcheck.HealthCheckStatus;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Slf4j
@Service
public class UIActionService extends BaseService {

    @Service
    private DataPrepClient clientHttp;

    @Service
    private I18nMessage i18n;

    @Service
    private SecurityService security;

    @Service
    private LocalCache cache;

    @Service
    private RecordBuilderFactory factory;

    @Service
    private TokenService tokenService;

    @Service
    private DataprepService dataprepService;

    @HealthCheck("action_health_check")
    public HealthCheckStatus checkConnection(final PrepDataStore store) {
        try {

            TokenContext tokens = tokenService.newTokenContext(store);

            // The check passes only when the vault authentication token yields a token that is
            // present and reports itself valid; anything else is KO.
            PreparationToken validToken = tokens.getVaultAuthToken().getValidToken();
            if (validToken == null || !validToken.isValid()) {
                return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.failedConnection("No valid token"));
            }
            return new HealthCheckStatus(HealthCheckStatus.Status.OK, i18n.successConnection());
        } catch (ComponentException ex) {
            return new HealthCheckStatus(HealthCheckStatus.Status.KO, i18n.failedConnection(ex.getMessage()));
        }
    }

    @Suggestions("action_dictionaryLastVersion")
    public SuggestionValues findDictionaryLastVersion(final Endpoint endpoint, final String endpointURL, final String pat,
            final PATAuthentication patAuthentication, final AuthenticationType authType) {

        // A CUSTOM endpoint uses the URL the user typed; any other endpoint supplies its own URL.
        final String url = endpoint == Endpoint.CUSTOM ? endpointURL : endpoint.getUrl();
        // With PAT authentication the token comes from the PAT settings object, otherwise from the
        // separate pat argument.
        final String token = authType == AuthenticationType.PAT ? patAuthentication.getPat() : pat;
        // The tenant id is looked up on every call, before the cache, since it is part of the
        // cache key.
        String tenantId = this.dataprepService.findTenantId(url, token);
        String key = keyDictionaryLastVersion(url, tenantId);

        // The version is fetched only when the key is absent and is kept for 30000 ms, so repeated
        // suggestions within that window reuse it.
        final Long lastVersion = this.cache.computeIfAbsent(Long.class, key, 30000L, () -> {
            Response<JsonObject> response = this.clientHttp.retrieveLastVersion(url, token, "application/json", tenantId);
            return response.body().getJsonNumber("version").longValue();
        });

        // The single item uses the version as both id and label, and this list is flagged
        // cacheable, unlike the other suggestion lists here.
        return new SuggestionValues(true,
                Collections.singletonList(new SuggestionValues.Item(String.valueOf(lastVersion), String.valueOf(lastVersion))));
    }

    /**
     * Combining URL and tenant keeps different tenants or servers from sharing a cached version;
     * for example URL U and tenant T1 give "dictionary version: U T1".
     */
    private String keyDictionaryLastVersion(final String url, final String tenantId) {
        return String.format("dictionary version: %s %s", url, tenantId);
    }

    @Suggestions("action_preparationids")
    public SuggestionValues findPreparationsId(final PrepDataStore dataStore) {

        final TokenContext tokens = this.tokenService.newTokenContext(dataStore);

        final PreparationReferences references = dataprepService.getReferences(dataStore, tokens);
        // Each preparation reference becomes one item whose id is the reference and whose label is
        // its view text.
        final List<SuggestionValues.Item> items = references.get()
                .map(ref -> new SuggestionValues.Item(ref.getReference(), ref.getView()))
                .collect(Collectors.toList());
        return new SuggestionValues(false, items);
    }

    @Suggestions("action_versions")
    public SuggestionValues findVersions(final PrepDataStore dataStore, final String prepId) {

        final TokenContext tokens = this.tokenService.newTokenContext(dataStore);

        final List<Version> versions = this.dataprepService.retrieveVersions(dataStore.lookupEndpointURL(), prepId, tokens);
        // A fixed HEAD entry labelled Current always comes first, followed by the fetched versions
        // in their returned order; two stored versions therefore give three items.
        SuggestionValues.Item currentVersion = new SuggestionValues.Item("HEAD", "Current");
        final List<SuggestionValues.Item> items = Stream.concat(Stream.of(currentVersion),
                versions.stream()
                        .map(v -> new SuggestionValues.Item(v.getIdentifier(), v.getAttributes().getView())))
                .collect(Collectors.toList());
        return new SuggestionValues(false, items);
    }

    @DiscoverSchemaExtended("action_DiscoverSchema")
    public Schema guessSchema(@Option final Configuration configuration) {

        final TokenContext tokens = this.tokenService.newTokenContext(configuration.getDataStore());

        // The dataprep service returns the schema description as JSON, which SchemaBuilder turns
        // into a record schema using the record builder factory.
        final JsonObject content = this.dataprepService.getSchema(configuration, tokens);
        final SchemaBuilder builder = new SchemaBuilder(factory);
        return builder.build(content);
    }
}
