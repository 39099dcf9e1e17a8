package org.talend.components.tableau.hyper.service.rest;

import com.vallalor.rest.model.DataSourceType;
import com.vallalor.rest.model.ProjectType;
import com.vallalor.rest.model.TableauCredentialsType;
import com.vallalor.rest.model.TsRequest;
import com.vallalor.rest.model.TsResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.datastore.AccessTokenAuth;
import org.talend.components.tableau.hyper.datastore.BasicAuth;
import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.datastore.TableauDatastore.AuthMethod;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.components.tableau.hyper.util.RequestConstructor;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Response;

/**
 * Low-level Tableau REST calls: sign-in and sign-out, credential checks and paged listing of
 * projects and data sources. Results are not cached here.
 */
@Slf4j
@Service
public class RestInternalService extends BaseService {

    private static final long serialVersionUID = 797914218503118186L;

    @Service
    private RestApiHttpClient client;

    @Service
    private I18n i18n;


    /**
     * Checks the credentials by authenticating and signing out to ensure they are valid.
     *
     * @param datastore the data store to check credentials for.
     * @return {@code true} if the credentials are valid; {@code false} otherwise.
     */
    public boolean checkCredentials(final TableauDatastore datastore) {
        // Credentials count as valid only if sign-in succeeds. A failed sign-out returns false
        // from signOut without throwing, so it still counts as valid.
        try {
            signOut(datastore, auth(datastore));
        } catch (ComponentException e) {
            return false;
        }
        return true;
    }

    /**
     * Sign out from the Tableau server.
     *
     * @param connection  the Tableau connection data.
     * @param credentials the authentication credentials.
     * @return {@code true} if the sign out was successful, {@code false} otherwise.
     */
    public boolean signOut(final TableauDatastore connection, final TableauCredentialsType credentials) {
        Response<TsResponse> response = client.signOut(connection.getServerUrl(), credentials.getToken());
        // Sign-out succeeds only on exactly 204; any other status is logged and reported as false.
        if (response.status() != HttpURLConnection.HTTP_NO_CONTENT) {
            log.error(i18n.errorReSignOut(response.status()));
            return false;
        }
        log.debug(i18n.systemSignOutOk());
        return true;
    }

    /**
     * Authenticates with the Tableau server using the provided connection data.
     * This method sends an authentication request (sign-in) to the Tableau server using either
     * username/password credentials or an access token based on the provided {@link TableauDatastore}.
     * A successful authentication returns a {@link TableauCredentialsType} object containing the
     * authentication token and session information.
     *
     * @param connection the {@link TableauDatastore} containing the server URL, site name, and authentication details.
     * @return a {@link TableauCredentialsType} object containing the authentication token and session details.
     * @throws ComponentException if the authentication fails or the response is not successful.
     */
    public TableauCredentialsType auth(final TableauDatastore connection) {
        String serverUrl = connection.getServerUrl();
        Response<TsResponse> response = client.signIn(serverUrl, "application/json",
                buildAuthRequest(connection));

        int statusCode = response.status();
        // Any 2xx status counts as a successful sign-in; other statuses throw with the server's
        // error details.
        if (statusCode >= 200 && statusCode < 300) {
            TsResponse tsResponse = response.body();
            log.debug(i18n.systemAuthOk(
                    serverUrl,
                    connection.getSite(),
                    connection.getAuthMethod(),
                    getCredentialIdentifier(connection)));
            return tsResponse.getCredentials();
        } else {
            log.debug(i18n.systemAuthNok(
                    serverUrl,
                    connection.getSite(),
                    connection.getAuthMethod(),
                    getCredentialIdentifier(connection)));
            // This exception has no BACKEND origin, so invokeWithReSignIn rethrows it instead of
            // retrying.
            throw new ComponentException(assembleErrorDetails(response));
        }
    }


    public List<ProjectType> fetchProjects(final String serverUrl, final String siteId, final String token) {
        return getAllWithPagination(
                (pageSize, pageNumber) -> client.getProjects(serverUrl, token, siteId, pageSize, pageNumber),
                tsResponse -> tsResponse.getProjects().getProject());
    }

    public List<DataSourceType> fetchDataSources(final String serverUrl, final String siteId, final String token) {
        return getAllWithPagination(
                (pageSize, pageNumber) -> client.getDataSources(serverUrl, token, siteId, pageSize, pageNumber, "_default_,size"),
                tsResponse -> tsResponse.getDatasources().getDatasource());
    }

    /**
     * Builds the authentication request for the Tableau server using the provided connection data.
     * This method generates and returns a {@link TsRequest} object that contains the authentication
     * credentials required to sign in to the Tableau server. It supports basic authentication using
     * the username and password, and access token authentication using the token name and secret.
     *
     * This method delegates the actual construction of the {@link TsRequest} to
     * {@link RequestConstructor#makeBasicAuth(String, String, String)} or
     * {@link RequestConstructor#makeTokenAuth(String, String, String)}. If the connection is
     * configured with a different authentication method, an exception is thrown.
     *
     * @param connection the {@link TableauDatastore} containing the connection data, including the
     *                   site name and authentication credentials.
     * @return a {@link TsRequest} object containing the authentication information.
     * @throws ComponentException if the authentication method is not supported.
     */
    private TsRequest buildAuthRequest(final TableauDatastore connection) {
        AuthMethod method = connection.getAuthMethod();
        // Only BASIC and TOKEN are supported; any other method throws before a request is sent.
        if (method == AuthMethod.BASIC) {
            BasicAuth auth = connection.getBasicAuth();
            return RequestConstructor.makeBasicAuth(
                    connection.getSite(),
                    auth.getUsername(),
                    auth.getPassword());
        } else if (method == AuthMethod.TOKEN) {
            AccessTokenAuth auth = connection.getAccessTokenAuth();
            return RequestConstructor.makeTokenAuth(
                    connection.getSite(),
                    auth.getTokenName(),
                    auth.getTokenSecret());
        }
        throw new ComponentException(i18n.errorUnsupportedAuthentication());
    }

    /**
     * Used only for logging: the username when basic auth is set, otherwise the token name,
     * otherwise null.
     */
    private static String getCredentialIdentifier(final TableauDatastore connection) {
        return Optional.ofNullable(connection.getBasicAuth()).map(BasicAuth::getUsername)
                .orElseGet(() -> Optional.ofNullable(connection.getAccessTokenAuth()).map(AccessTokenAuth::getTokenName).orElse(null));
    }

    /**
     * Assembles detailed error information from the response and constructs a
     * user-friendly error message. This method delegates the actual assembly of
     * the error details to the {@link RequestConstructor#assembleErrorDetails(I18n, Response)}
     * method, which uses internationalization to format the error output.
     *
     * @param response the HTTP {@code Response} object containing the error details.
     * @return a string containing the assembled error details in a human-readable format.
     */
    private String assembleErrorDetails(final Response<?> response) {
        return RequestConstructor.assembleErrorDetails(i18n, response);
    }

    /**
     * Fetches all items from a paginated Tableau REST API endpoint, handling pagination automatically.
     * This method repeatedly calls the API with increasing page numbers until all available items
     * are retrieved, based on the total available items reported by the server.
     * <p>
     * The method uses a `BiFunction` for the API request to allow customization of paging parameters
     * (page size and page number) and a `Function` to extract the relevant items from the `TsResponse`.
     * </p>
     *
     * @param getCall     a `BiFunction` that takes the page size and page number as parameters and returns
     *                    a `Response<TsResponse>`, which contains the API call result.
     * @param extractFunc a `Function` to extract the list of items from the `TsResponse` object.
     * @param <T>         the type of items being fetched (e.g., projects or data sources).
     * @return a `List<T>` containing all the items fetched across all pages.
     * @throws ComponentException if the API returns a non-200 status code.
     */
    private <T> List<T> getAllWithPagination(
            final BiFunction<Integer, Integer, Response<TsResponse>> getCall,
            final Function<TsResponse, List<T>> extractFunc) {
        // Pages are 100 items each; 250 reported items take three calls (100, 100, 50).
        int pageSize = 100; // Number of items requested per page
        List<T> all = new ArrayList<>();
        // Starts at Integer.MAX_VALUE so the first page is always requested; the real total comes
        // from the first response.
        int total = Integer.MAX_VALUE; // Initialize total available
        int pageNumber = 1; // Start at the first page

        // Loop through all pages until we have fetched all available items
        while (all.size() < total) {
            Response<TsResponse> response = getCall.apply(pageSize, pageNumber);

            // Only exactly 200 is accepted. The BACKEND origin lets CacheableRestService retry
            // with a fresh sign-in.
            if (response.status() != 200) {
                throw new ComponentException(ComponentException.ErrorOrigin.BACKEND, assembleErrorDetails(response));
            }
            TsResponse tsResponse = response.body();

            List<T> newElements = extractFunc.apply(tsResponse);
            all.addAll(newElements);

            // Update total items available and page number for next call
            total = tsResponse.getPagination().getTotalAvailable().intValue();
            pageNumber++;
        }
        return all;
    }
}
