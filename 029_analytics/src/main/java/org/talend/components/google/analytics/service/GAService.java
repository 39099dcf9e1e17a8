/*
 * Wraps the Google Analytics client libraries behind three calls: the reporting batchGet, the
 * account summaries listing and the column metadata listing. Each call builds a fresh client with
 * a new HTTP transport. When a datastore is given, the client also gets a credentials initializer
 * derived from it, and nothing is cached between calls. Every client passes through withRootUrl,
 * so a system property or environment variable can redirect requests. Each request sets a
 * partial-response field mask so that only the needed fields are returned.
 */
package org.talend.components.google.analytics.service;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.AnalyticsScopes;
import com.google.api.services.analytics.model.AccountSummaries;
import com.google.api.services.analytics.model.Columns;
import com.google.api.services.analyticsreporting.v4.AnalyticsReporting;
import com.google.api.services.analyticsreporting.v4.model.GetReportsRequest;
import com.google.api.services.analyticsreporting.v4.model.GetReportsResponse;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.google.analytics.datastore.GADatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
public class GAService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field mask that limits batchGet responses to column headers, row data and the paging token.
     */
    private static final String GET_REPORTS_FIELDS = "reports(columnHeader,data(rows),nextPageToken)";

    /**
     * Returns only the account, property and view hierarchy with names and view ids, which
     * UiService turns into view suggestions.
     */
    private static final String ACCOUNT_SUMMARIES_FIELDS = "items(name,webProperties(name,profiles(id,name)))";

    public static final String COLUMNS_FIELDS = "items(id,attributes(" + ColumnsService.ColumnAttribute.getAllAttributes() + "))";

    public static final String REPORT_TYPE = "ga";

    private static final String APPLICATION_NAME = "(GPN:Talend)";

    /** System property (else environment variable) that points the API clients at another root URL. */
    public static final String ROOT_URL_PROPERTY = "google.analytics.rootUrl";

    public static final String ROOT_URL_VARIABLE = "GOOGLE_ANALYTICS_ROOT_URL";

    @Service
    protected I18nMessage i18n;

    public GetReportsResponse getReportsResponse(GADatastore datastore, GetReportsRequest getReportsRequest)
            throws IOException {
        return getAnalyticsReporting(datastore) //
                .reports().batchGet(getReportsRequest) //
                .setFields(GET_REPORTS_FIELDS) //
                .execute();
    }

    public AccountSummaries getAccountSummaries(GADatastore connection) throws IOException {
        return getAnalytics(connection) //
                .management() //
                .accountSummaries() //
                .list() //
                .setFields(ACCOUNT_SUMMARIES_FIELDS) //
                .execute();
    }

    /**
     * Column metadata is fetched with a client that has no request initializer, so this call sends
     * no credentials.
     */
    public Columns getColumns() throws IOException {
        return getAnalytics() //
                .metadata() //
                .columns() //
                .list(REPORT_TYPE) //
                .setFields(COLUMNS_FIELDS) //
                .execute();
    }

    private AnalyticsReporting getAnalyticsReporting(final GADatastore datastore) {
        return withRootUrl(new AnalyticsReporting.Builder(getHttpTransport(), GsonFactory.getDefaultInstance(),
                getHttpRequestInitializer(datastore))) //
                .setApplicationName(GAService.APPLICATION_NAME) //
                .build();
    }

    private Analytics getAnalytics(final GADatastore connection) {

        // A null datastore gives an unauthenticated client rather than an exception.
        final HttpRequestInitializer httpRequestInitializer = connection != null ? getHttpRequestInitializer(connection) : null;

        return withRootUrl(new Analytics.Builder(getHttpTransport(), GsonFactory.getDefaultInstance(),
                httpRequestInitializer)) //
                .setApplicationName(GAService.APPLICATION_NAME) //
                .build();
    }

    private Analytics getAnalytics() {
        return getAnalytics(null);
    }

    private static <B extends AbstractGoogleClient.Builder> B withRootUrl(final B builder) {
        // The system property wins over the environment variable, which serves only as its
        // default. A null or empty result keeps the library's built-in root URL.
        final String rootUrl = System.getProperty(ROOT_URL_PROPERTY, System.getenv(ROOT_URL_VARIABLE));
        if (rootUrl != null && !rootUrl.isEmpty()) {
            builder.setRootUrl(rootUrl);
        }
        return builder;
    }

    private HttpTransport getHttpTransport() {
        try {
            // A new trusted transport is created for each client. Security or I/O failures become
            // a ComponentException with a localized message.
            return GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException | IOException e) {
            throw new ComponentException(i18n.errorInitializingHttpTransport(e.getMessage()), e);
        }
    }

    private HttpRequestInitializer getHttpRequestInitializer(final GADatastore datastore) {

        try {
            GoogleCredentials googleCredentials;

            // Application default credentials are used as found in the environment, without
            // scoping. Any other auth type reads the JSON key text and scopes it to all Analytics
            // scopes.
            if (datastore.getAuthType().equals(GADatastore.AuthType.APPLICATION_DEFAULT_CREDENTIALS)) {
                googleCredentials = GoogleCredentials.getApplicationDefault();
            } else {
                googleCredentials = GoogleCredentials
                        .fromStream(
                                new ByteArrayInputStream(
                                        datastore.getJsonCredentials().getBytes(StandardCharsets.UTF_8)))
                        .createScoped(AnalyticsScopes.all());
            }

            return new HttpCredentialsAdapter(googleCredentials) {

                @Override
                public void initialize(final HttpRequest request) throws IOException {
                    // The adapter's own setup runs first, so the request is authorized before the
                    // timeout is adjusted.
                    super.initialize(request);

                    // A null or negative read timeout leaves the transport's default in place,
                    // while zero is passed through as is.
                    if (datastore.getReadTimeout() != null && datastore.getReadTimeout() >= 0) {
                        request.setReadTimeout(datastore.getReadTimeout());
                    }
                }
            };

        } catch (Exception e) {
            // Any failure while reading or scoping credentials, including a malformed JSON key, is
            // rethrown as a ComponentException carrying the original message.
            throw new ComponentException(i18n.errorCreatingCredentials(e.getMessage()), e);
        }
    }
}
