/*
 * Talks to the data preparation backend through DataPrepClient to work out which preparation and
 * version a Configuration designates, fetch its schema or description, list folders, preparations
 * and versions, and load dictionaries for a tenant. Each backend call takes the authorization
 * string from the request token in TokenContext, cast to PreparationToken, and turns a non-OK
 * response into a ComponentException with a localized message. The preparation id and version come
 * either straight from the configuration or, under dynamic selection, from a lookup by path and
 * version name; the id is always resolved before the version. References and tenant ids are
 * memoized in LocalCache, and the ServiceLoader is built on first use.
 */
package org.talend.components.dataprep.service;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.common.dq.provider.PresignedURLDictionaryProvider;
import org.talend.components.dataprep.CommonUtils;
import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.components.dataprep.datastore.dictionary.DictionaryConfig;
import org.talend.components.dataprep.preparation.Preparation;
import org.talend.components.dataprep.preparation.PreparationLoader;
import org.talend.components.dataprep.preparation.graph.GraphException;
import org.talend.components.dataprep.processor.Configuration;
import org.talend.components.dataprep.security.DecryptFunction;
import org.talend.components.dataprep.security.PreparationToken;
import org.talend.components.dataprep.security.TokenContext;
import org.talend.components.dataprep.service.dictionary.DataprepDictionaryProvider;
import org.talend.components.dataprep.service.dictionary.LazyPresignedConfig;
import org.talend.components.dataprep.service.security.SecurityService;
import org.talend.components.dataprep.service.versions.Folders;
import org.talend.components.dataprep.service.versions.PreparationReferences;
import org.talend.components.dataprep.service.versions.PreparationsRefLoader;
import org.talend.components.dataprep.service.versions.Version;
import org.talend.components.dataprep.service.versions.VersionsLoader;
import org.talend.components.processing.functions.technical.FunctionLoaderImpl;
import org.talend.components.processing.functions.technical.ProcessingFunctionsBuilder;
import org.talend.components.processing.functions.technical.ServiceLoader;
import org.talend.components.processing.functions.technical.ServiceLoaderImpl;
import org.talend.dataquality.semantic.snapshot.DeletableDictionarySnapshot;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.source.ProducerFinder;
import org.talend.tsd.dictionary.provider.config.RestTemplateDictionaryProviderConfig;

@Slf4j
@Service
public class DataprepService extends BaseService {

    @Service
    private DataPrepClient clientHttp;

    @Service
    private SecurityService security;

    @Service
    private I18nMessage i18n;

    @Service
    private LocalCache cache;

    @Service
    private ProducerFinder producerFinder;

    /**
     * Set only by services() on its first call and reused by retrievePreparation and getFunctions
     * afterwards.
     */
    private ServiceLoader serviceLoader;

    public JsonObject getSchema(final Configuration config, final TokenContext tokens) {
        // find the right version and the right id
        String preparationId = findPreparationId(config, tokens);
        // Resolved after the id because a dynamic version lookup needs the preparation id to list
        // its versions.
        String version = findVersion(config, preparationId, tokens);

        // The cast requires the valid request token to be a PreparationToken; any other Token type
        // throws ClassCastException.
        PreparationToken token = (PreparationToken) tokens.getRequestToken().getValidToken();

        final Response<JsonObject> content = clientHttp.schema(config.getDataStore().lookupEndpointURL(),
                token.getAuthorization(), preparationId, version);
        // On failure the HTTP status and the error body go into the logged message, and no body is
        // returned.
        if (CommonUtils.isNOK(content)) {
            String message = i18n.cannotRetrieveContent(content.status(), content.error(String.class));
            log.error(message);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, message);
        }
        return content.body();
    }

    public PreparationReferences getReferences(PrepDataStore datastore, final TokenContext tokens) {
        // Cached for 30000 ms under a key of endpoint plus PAT or username (see keyPreparation),
        // so different credentials on the same endpoint never share results. The backend is only
        // called on a cache miss.
        return cache.computeIfAbsent(PreparationReferences.class, keyPreparation(datastore), 30000L,
                () -> findReferences(datastore.lookupEndpointURL(), tokens));
    }

    private PreparationReferences findReferences(String endpoint, final TokenContext tokens) {
        PreparationsRefLoader loader = new PreparationsRefLoader();

        // Find folders
        final PreparationToken token = (PreparationToken) tokens.getRequestToken().getValidToken();
        final Response<JsonArray> foldersArray = this.clientHttp.findFolders(endpoint, token.getAuthorization());
        if (CommonUtils.isNOK(foldersArray)) {
            String errorMsg = i18n.cannotFindIdentifiers(foldersArray.error(String.class));
            log.error(errorMsg);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, errorMsg);
        }
        // Folders are fetched and parsed first because loadReferences takes them together with the
        // preparation list.
        final Folders folders = loader.loadFolder(foldersArray.body());

        // load references
        final Response<JsonArray> identifiers = this.clientHttp.findPreparations(endpoint, token.getAuthorization());
        if (CommonUtils.isNOK(identifiers)) {
            String errorMsg = i18n.cannotFindIdentifiers(identifiers.error(String.class));
            log.error(errorMsg);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, errorMsg);
        }

        return loader.loadReferences(identifiers.body(), folders);
    }

    public List<Version> retrieveVersions(String endpoint, String preparationId, final TokenContext tokens) {
        // find them
        final PreparationToken token = (PreparationToken) tokens.getRequestToken().getValidToken();
        final Response<JsonArray> versions = this.clientHttp.findVersions(endpoint, token.getAuthorization(), preparationId);
        if (CommonUtils.isNOK(versions)) {
            String errorMsg = i18n.cannotFindVersions(preparationId, versions.error(String.class));
            log.error(errorMsg);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, errorMsg);
        }
        return VersionsLoader.loadVersions(preparationId, versions.body());
    }

    // not thread safe !!
    public Preparation retrievePreparation(final Configuration config, final TokenContext tokens) {
        try {

            // Binds the vault URL and the vault token from TokenContext to
            // SecurityService.decrypt; the loader receives this as its decryption callback.
            final DecryptFunction decryptFunction = new DecryptFunction(config.getDataStore().lookupVaultURL(),
                    tokens.getVaultToken(), this.security::decrypt);

            PreparationLoader loader = new PreparationLoader(decryptFunction::decrypt, this.i18n);

            // call dataprep and find preparation
            JsonObject preparationDescription = retrievePreparationDescription(config, tokens);

            // build the actions to execute for this preparation.
            return loader.load(preparationDescription, services());
        } catch (GraphException ex) {
            // Only a GraphException from building the preparation is wrapped here; a
            // ComponentException from the backend calls propagates unchanged.
            String errorMsg = i18n.cannotLoadPreparation(ex.getMessage());
            log.error(errorMsg, ex);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, errorMsg, ex);
        }
    }

    public List<String> loadDependencies(final Configuration config, final TokenContext tokens) {
        final DecryptFunction decryptFunction = new DecryptFunction(config.getDataStore().lookupVaultURL(),
                tokens.getVaultToken(), this.security::decrypt);
        PreparationLoader loader = new PreparationLoader(decryptFunction::decrypt, this.i18n);
        JsonObject preparationDescription = retrievePreparationDescription(config, tokens);
        // Performs the same fetch as retrievePreparation but only asks the loader for
        // dependencies, so no ServiceLoader is created.
        return loader.loadDependencies(preparationDescription);
    }

    protected ProcessingFunctionsBuilder getFunctions() {
        // Uses the same ServiceLoader that retrievePreparation uses.
        FunctionLoaderImpl functionLoader = new FunctionLoaderImpl(services());
        return ProcessingFunctionsBuilder.build(functionLoader);
    }

    private ServiceLoader services() {
        if (serviceLoader == null) {
            ServiceLoaderImpl impl = new ServiceLoaderImpl();
            impl.setProducerFinder(producerFinder);
            serviceLoader = impl;
        }
        return serviceLoader;
    }

    protected JsonObject retrievePreparationDescription(final Configuration config, final TokenContext tokens) {
        // The id must be resolved first because findVersion needs it to list versions in dynamic
        // mode.
        String prepId = findPreparationId(config, tokens);
        String version = findVersion(config, prepId, tokens);

        PreparationToken token = (PreparationToken) tokens.getRequestToken().getValidToken();
        final Response<JsonObject> preparation = this.clientHttp.retrievePreparation(config.getDataStore().lookupEndpointURL(),
                token.getAuthorization(), prepId, version);
        if (CommonUtils.isNOK(preparation)) {
            String errorMsg = i18n.cannotFindPreparation(prepId, preparation.error(String.class));
            log.error(errorMsg);
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, errorMsg);
        }
        return preparation.body();
    }

    private String findVersion(final Configuration config, final String prepId, final TokenContext tokens) {
        // In static mode, a version of null, "", "  ", "head" or "Current State" becomes "HEAD",
        // while any other value such as "v2" is sent as it stands. Dynamic mode resolves the
        // configured name to an identifier instead.
        return config.isUseDynamicSelection() ? retrieveVersionByName(config, prepId, tokens)
                : Optional.ofNullable(config.getVersion())
                .filter(v -> !isHeadVersion(v))
                .orElse("HEAD");
    }

    private String findPreparationId(final Configuration config, final TokenContext tokens) {
        return config.isUseDynamicSelection() ? retrievePreparationIdByName(config, tokens)
                : config.getPreparationIdentifier();
    }

    private String retrieveVersionByName(final Configuration config, final String prepId, final TokenContext tokens) {
        String version = config.getDynamicPreparation().getVersion();
        // Head names return at once, without any HTTP call.
        if (isHeadVersion(version)) {
            return "HEAD";
        } else {
            // Find if this version name exists
            List<Version> versions = retrieveVersions(config.getDataStore().lookupEndpointURL(), prepId, tokens);
            // The first version whose name equals the requested one exactly (case-sensitive) wins.
            // If none match, the error lists every available name joined by commas, e.g. "v1,v2".
            return versions.stream()
                    .filter(v -> v.getAttributes().getName().equals(version))
                    .map(Version::getIdentifier)
                    .findFirst()
                    .orElseThrow(() -> new ComponentException(
                            this.i18n.errorNoVersionWasFound(config.getDynamicPreparation().getPath(), version,
                                    versions.stream().map(v -> v.getAttributes().getName()).collect(Collectors.joining(",")))));
        }
    }

    private String retrievePreparationIdByName(final Configuration config, final TokenContext tokens) {
        PreparationToken token = (PreparationToken) tokens.getRequestToken().getValidToken();
        String originalPath = config.getDynamicPreparation().getPath();
        // Passes the configured path as an extra argument, unlike the plain listing done in
        // findReferences.
        final Response<JsonArray> preparationsByPath = this.clientHttp.findPreparations(
                config.getDataStore().lookupEndpointURL(), token.getAuthorization(), originalPath);

        // Unlike the other backend failures, this one is thrown without being logged first.
        if (CommonUtils.isNOK(preparationsByPath)) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND,
                    this.i18n.cannotFindPreparation(originalPath, preparationsByPath.error(String.class)));
        }

        // An OK response that yields no reference raises a ComponentException naming the path.
        return new PreparationsRefLoader().loadReference(preparationsByPath.body())
                .orElseThrow(() -> new ComponentException(this.i18n.errorNoPreparationWasFound(originalPath)));
    }

    private boolean isHeadVersion(String version) {
        // Blank text is detected after trimming, but the "HEAD" and "Current State" matches ignore
        // case only, not surrounding spaces, so " HEAD " is not treated as head.
        return version == null || version.trim().isEmpty() || "HEAD".equalsIgnoreCase(version)
                || "Current State".equalsIgnoreCase(version);
    }

    public DeletableDictionarySnapshot retrieveDictionary(final String endpoint, DictionaryConfig cfg, String pat) {
        // The tenant lookup is passed as a supplier, so findTenantId runs only when
        // LazyPresignedConfig calls it. The semantic service URL is the endpoint followed by
        // "/dq/semanticservice".
        PresignedURLDictionaryProvider.PresignedConfig config = new LazyPresignedConfig(() -> findTenantId(endpoint, pat), pat,
                endpoint + "/" + "dq/semanticservice");

        RestTemplateDictionaryProviderConfig providerConfig = new RestTemplateDictionaryProviderConfig();
        DataprepDictionaryProvider provider = new DataprepDictionaryProvider(config, providerConfig);
        // no tenant given: the provider takes the configuration's (lazily looked up) tenant and its registry
        return provider.getOrCreate(cfg.getDictionaryVersion(), null);
    }

    public String findTenantId(String endpoint, String pat) {
        final String key = keyTenantId(endpoint, pat);
        // Cached with no explicit timeout, keyed by endpoint and PAT. A non-OK response throws
        // inside the supplier. A body without a tenantId string makes JsonObject.getString throw
        // NullPointerException or ClassCastException.
        return cache.computeIfAbsent(String.class, key, () -> {
            final Response<JsonObject> response = this.clientHttp.retrieveTenantId(endpoint, "application/json", pat);
            if (CommonUtils.isNOK(response)) {
                throw new ComponentException(this.i18n.errorCantRetrieveTenantId(response.error(String.class)));
            }
            return response.body().getString("tenantId");
        });
    }

    private static String keyTenantId(final String url, final String pat) {
        // The key embeds the PAT itself; endpoint E and token T give "tenantId: E, pat: T".
        return String.format("tenantId: %s, pat: %s", url, pat);
    }

    private static String keyPreparation(PrepDataStore dataStore) {
        // PAT datastores are keyed by their token, all others by username. Endpoint E and user U
        // give "E[U]".
        String id = (dataStore.getAuthType() == PrepDataStore.AuthenticationType.PAT)
                ? dataStore.getPatAuthentication().getPat()
                : dataStore.getPasswordAuthentication().getUsername();
        return String.format("%s[%s]", dataStore.lookupEndpointURL(), id);
    }
}
