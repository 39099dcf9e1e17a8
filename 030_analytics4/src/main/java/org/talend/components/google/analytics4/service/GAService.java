/*
 * Builds a Google Analytics Admin API client from the datastore and reads account summaries
 * through it. getAccountSummaries asks getAdmin for a client, which combines an HTTP transport,
 * Gson and a request initializer that adds the credentials and the read timeout, and may redirect
 * the root URL. A new client, transport and credentials are created on every call. Failures while
 * creating the transport or the credentials surface as a ComponentException with an i18n message.
 */
package org.talend.components.google.analytics4.service;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.analyticsadmin.v1beta.GoogleAnalyticsAdmin;
import com.google.api.services.analyticsadmin.v1beta.GoogleAnalyticsAdminScopes;
import com.google.api.services.analyticsadmin.v1beta.model.GoogleAnalyticsAdminV1betaAccountSummary;
import com.google.api.services.analyticsadmin.v1beta.model.GoogleAnalyticsAdminV1betaListAccountSummariesResponse;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.google.analytics4.datastore.GADatastore;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;

/**
 * Calls the Analytics Admin API (v1beta) with the datastore's credentials.
 */
@Service
public class GAService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field mask: only account and property names come back, plus the token needed for paging.
     */
    private static final String ACCOUNT_SUMMARIES_FIELDS =
            "accountSummaries(displayName,propertySummaries(property,displayName)),nextPageToken";

    private static final String APPLICATION_NAME = "analytics4-connector";

    /** System property (else environment variable) that points the API client at another root URL. */
    public static final String ROOT_URL_PROPERTY = "google.analytics.rootUrl";

    public static final String ROOT_URL_VARIABLE = "GOOGLE_ANALYTICS_ROOT_URL";

    /**
     * Supplies the messages of the ComponentExceptions thrown while building the client.
     */
    @Service
    protected I18nMessage i18n;

    /** Every account summary (with its property summaries), following the pages. */
    public List<GoogleAnalyticsAdminV1betaAccountSummary> getAccountSummaries(final GADatastore datastore)
            throws IOException {
        final GoogleAnalyticsAdmin admin = getAdmin(datastore);
        final List<GoogleAnalyticsAdminV1betaAccountSummary> summaries = new ArrayList<>();
        // null asks for the first page.
        String pageToken = null;
        do {
            final GoogleAnalyticsAdminV1betaListAccountSummariesResponse page = admin.accountSummaries().list() //
                    .setPageToken(pageToken) //
                    .setFields(ACCOUNT_SUMMARIES_FIELDS) //
                    .execute();
            // A page with no account summaries adds nothing instead of failing.
            summaries.addAll(page.getAccountSummaries() == null ? Collections.emptyList() : page.getAccountSummaries());
            pageToken = page.getNextPageToken();
        } while (StringUtils.isNotEmpty(pageToken));
        return summaries;
    }

    private GoogleAnalyticsAdmin getAdmin(final GADatastore datastore) {
        final GoogleAnalyticsAdmin.Builder builder = new GoogleAnalyticsAdmin.Builder(getHttpTransport(),
                GsonFactory.getDefaultInstance(), getHttpRequestInitializer(datastore)) //
                .setApplicationName(APPLICATION_NAME);
        // The property wins over the environment variable. A property set to an empty string still
        // hides the variable and leaves the library's default root URL.
        final String rootUrl = System.getProperty(ROOT_URL_PROPERTY, System.getenv(ROOT_URL_VARIABLE));
        if (StringUtils.isNotEmpty(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }

    private HttpTransport getHttpTransport() {
        try {
            return GoogleNetHttpTransport.newTrustedTransport();
        } catch (GeneralSecurityException | IOException e) {
            // Checked transport failures become an unchecked ComponentException.
            throw new ComponentException(i18n.errorInitializingHttpTransport(e.getMessage()), e);
        }
    }

    private HttpRequestInitializer getHttpRequestInitializer(final GADatastore datastore) {
        try {
            final GoogleCredentials credentials;
            // Application default credentials come from the runtime environment, so
            // jsonCredentials is ignored for that type.
            if (datastore.getAuthType() == GADatastore.AuthType.APPLICATION_DEFAULT_CREDENTIALS) {
                credentials = GoogleCredentials.getApplicationDefault()
                        .createScoped(GoogleAnalyticsAdminScopes.ANALYTICS_READONLY);
            } else {
                // A null jsonCredentials throws here and, like unreadable JSON, is reported
                // through errorCreatingCredentials below.
                credentials = GoogleCredentials
                        .fromStream(new ByteArrayInputStream(datastore.getJsonCredentials().getBytes(StandardCharsets.UTF_8)))
                        .createScoped(GoogleAnalyticsAdminScopes.ANALYTICS_READONLY);
            }
            return new HttpCredentialsAdapter(credentials) {

                @Override
                public void initialize(final HttpRequest request) throws IOException {
                    // super adds the credentials to the request first; the timeout is applied
                    // after.
                    super.initialize(request);
                    // A null or negative value leaves the library's read timeout unchanged; 0 and
                    // above are passed on as milliseconds.
                    if (datastore.getReadTimeout() != null && datastore.getReadTimeout() >= 0) {
                        request.setReadTimeout(datastore.getReadTimeout());
                    }
                }
            };
        } catch (Exception e) {
            throw new ComponentException(i18n.errorCreatingCredentials(e.getMessage()), e);
        }
    }
}
