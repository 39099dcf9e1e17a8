/*
 * Caches sign-in credentials and the project and data source lists fetched through
 * RestInternalService. Entries are keyed by server, site, auth method and a credential
 * fingerprint. Credentials stay cached for up to one hour, and the lists for one second; each list
 * is fetched with the token and site id from the cached credentials. List calls run through
 * invokeWithReSignIn, which on a backend failure evicts the credentials so that its single retry
 * signs in again.
 */
package org.talend.components.tableau.hyper.service.rest;

import com.vallalor.rest.model.DataSourceType;
import com.vallalor.rest.model.ProjectType;
import com.vallalor.rest.model.TableauCredentialsType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;

@Slf4j
@Service
public class CacheableRestService extends BaseService {

    private static final long serialVersionUID = -2024922775850221096L;

    /**
     * Lifetime in milliseconds of cached project and data source lists, so repeated calls within
     * one second reuse one fetch.
     */
    private static final long CACHE_TIMEOUT = 1000L; // 1 second

    /**
     * Timeout in milliseconds passed for credential entries in signIn.
     */
    private static final long AUTH_TIMEOUT_TO_REMOVE = 3600 * 1000L; // 1 hour

    @Service
    private transient LocalCache cache;

    @Service
    private RestInternalService internalService;

    @Service
    private I18n i18n;

    /**
     * Authenticate or retrieve the cached credentials.
     *
     * @param connection the Tableau DataStore.
     * @return the credentials from the authentication response.
     */
    public TableauCredentialsType signIn(final TableauDatastore connection) {
        String key = buildAuthKey(connection);
        // The predicate signs out with the cached credentials and returns true so the entry is
        // dropped. auth runs only when the key has no entry.
        return cache.computeIfAbsent(TableauCredentialsType.class, key, entry -> {
            internalService.signOut(connection, entry.getValue());
            return true; // return true to remove the cached value.
        }, AUTH_TIMEOUT_TO_REMOVE, () -> internalService.auth(connection));
    }

    public List<ProjectType> getProjects(final TableauDatastore datastore, final boolean force) {
        String key = buildGetProjectsKey(datastore);
        // force drops only the list entry; credentials stay cached, so a forced call still reuses
        // the session.
        if (force) {
            cache.evict(key);
        }
        // siteId and token are read inside the action, so a retry after eviction picks up freshly
        // signed-in credentials.
        return invokeWithReSignIn(datastore, () -> {
            String siteId = getSiteId(datastore);
            String token = getToken(datastore);
            return cache.computeIfAbsent(List.class, key, CACHE_TIMEOUT, () -> internalService.fetchProjects(datastore.getServerUrl(), siteId, token));
        });
    }

    public List<DataSourceType> getDataSources(final TableauDatastore datastore, final boolean force) {
        String key = buildGetDataSourcesKey(datastore);
        if (force) {
            cache.evict(key);
        }
        return invokeWithReSignIn(datastore, () -> {
            String siteId = getSiteId(datastore);
            String token = getToken(datastore);
            return cache.computeIfAbsent(List.class, key, CACHE_TIMEOUT, () -> internalService.fetchDataSources(datastore.getServerUrl(), siteId, token));
        });
    }

    /**
     * Create the Cache Key for authentication.
     *
     * @param connection the {@link TableauDatastore} to log in to.
     * @return the cache key.
     */
    private String buildAuthKey(final TableauDatastore connection) {
        String authId;
        // Any method other than BASIC takes the token branch, and a null auth object gives an
        // empty id. Only the hashCode of the password or secret enters the key.
        if (connection.getAuthMethod() == TableauDatastore.AuthMethod.BASIC) {
            authId = Optional.ofNullable(connection.getBasicAuth())
                    .map(basic -> basic.getUsername() + ':' + basic.getPassword().hashCode())
                    .orElse("");
        } else {
            authId = Optional.ofNullable(connection.getAccessTokenAuth())
                    .map(token -> token.getTokenName() + ':' + token.getTokenSecret().hashCode())
                    .orElse("");
        }
        // Example: server "srv", site "s1", BASIC, user "bob" and password hash 123 give
        // "auth:(srv:s1:BASIC:bob:123)". authId is already a string, so MessageFormat adds no
        // digit grouping to the hash.
        return MessageFormat.format("auth:({0}:{1}:{2}:{3})",
                connection.getServerUrl(),
                connection.getSite(),
                connection.getAuthMethod(),
                authId);
    }

    private String buildGetProjectsKey(final TableauDatastore connection) {
        // Nesting the auth key ties list entries to one set of credentials, so different users or
        // sites never share a cached list.
        return MessageFormat.format("projects:({0})", buildAuthKey(connection));
    }

    private String buildGetDataSourcesKey(final TableauDatastore connection) {
        return MessageFormat.format("datasources:({0})", buildAuthKey(connection));
    }

    private String getSiteId(final TableauDatastore connection) {
        // Each call goes through signIn, so getSiteId and getToken each do a cache lookup and may
        // trigger a sign-in.
        return signIn(connection).getSite().getId();
    }

    private String getToken(final TableauDatastore connection) {
        return signIn(connection).getToken();
    }

    private <T> T invokeWithReSignIn(final TableauDatastore datastore, final Callable<T> action) {
        try {
            return action.call();
        } catch (ComponentException componentException) {
            // A BACKEND origin, as raised by paginated fetches on a non-200 status, gets one retry
            // after the credentials are evicted. Other origins propagate unchanged.
            if (componentException.getErrorOrigin() == ComponentException.ErrorOrigin.BACKEND) {
                // evict the cached credentials and retry with a fresh sign in
                try {
                    cache.evict(buildAuthKey(datastore));
                    return action.call();
                } catch (Exception retryException) {
                    // A failed retry is only logged, and the first failure is the one thrown.
                    log.error(i18n.errorReSignIn(), retryException);
                    throw componentException;
                }
            } else {
                throw componentException;
            }
        } catch (Exception exception) {
            // Wraps failures that are not ComponentException; a ComponentException thrown from the
            // catch above is not caught again here.
            throw new ComponentException(exception);
        }
    }
}
