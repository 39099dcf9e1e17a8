/*
 * Builds the request bodies for the REST calls and turns error responses into text. Each make
 * method fills fresh model objects, attaches them to a new TsRequest and returns it, keeping no
 * state between calls. Error text comes from the error element of the response body, with a
 * localized fallback when there is no response, no body or no error.
 */
package org.talend.components.tableau.hyper.util;

import static lombok.AccessLevel.PRIVATE;

import com.vallalor.rest.model.DataSourceType;
import com.vallalor.rest.model.ErrorType;
import com.vallalor.rest.model.ProjectType;
import com.vallalor.rest.model.SiteType;
import com.vallalor.rest.model.TableauCredentialsType;
import com.vallalor.rest.model.TsRequest;
import com.vallalor.rest.model.TsResponse;

import java.util.Optional;

import lombok.NoArgsConstructor;

import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.service.http.Response;

@NoArgsConstructor(access = PRIVATE)
public class RequestConstructor {

    public static TsRequest makeNewProject(final String projectName, final String parentProjectId) {
        final ProjectType projectType = new ProjectType();
        projectType.setParentProjectId(parentProjectId);
        projectType.setName(projectName);
        final TsRequest request = new TsRequest();
        request.setProject(projectType);
        return request;
    }

    /**
     * The project is referenced only by id; the data source carries the name to publish under.
     */
    public static TsRequest makeNewDatastore(final String projectId, final String dataSourceName) {
        final ProjectType project = new ProjectType();
        project.setId(projectId);
        final DataSourceType datastore = new DataSourceType();
        datastore.setName(dataSourceName);
        datastore.setProject(project);
        final TsRequest request = new TsRequest();
        request.setDatasource(datastore);
        return request;
    }

    /**
     * The site name goes into the content URL field, and basic auth puts the user name and
     * password on the credentials.
     */
    public static TsRequest makeBasicAuth(final String siteName, final String name, final String password) {
        final SiteType site = new SiteType();
        site.setContentUrl(siteName);
        final TableauCredentialsType credentials = new TableauCredentialsType();
        credentials.setSite(site);
        credentials.setName(name);
        credentials.setPassword(password);
        final TsRequest request = new TsRequest();
        request.setCredentials(credentials);
        return request;
    }

    /**
     * Same shape as makeBasicAuth, but the credentials carry a personal access token name and
     * secret instead.
     */
    public static TsRequest makeTokenAuth(final String siteName, final String tokenName, final String tokenSecret) {
        final SiteType site = new SiteType();
        site.setContentUrl(siteName);
        final TableauCredentialsType credentials = new TableauCredentialsType();
        credentials.setSite(site);
        credentials.setPersonalAccessTokenName(tokenName);
        credentials.setPersonalAccessTokenSecret(tokenSecret);
        final TsRequest request = new TsRequest();
        request.setCredentials(credentials);
        return request;
    }

    /**
     * Yields the code and detail of the body's error element, or the fallback message when the
     * body or its error is null.
     */
    private static String assembleErrorDetails(final I18n i18n, final TsResponse response) {
        return Optional.ofNullable(response)
                .map(TsResponse::getError)
                .map(RequestConstructor::toText)
                .orElse(i18n.errTRestSCantExtractErrorMessage());
    }

    /**
     * Reads the error body as TsResponse and delegates to the private overload; a null response or
     * body yields the fallback. The argument to orElse is evaluated eagerly, so the localized
     * message is built on every call.
     */
    public static String assembleErrorDetails(final I18n i18n, final Response<?> response) {
        return Optional.ofNullable(response)
                .map(r -> r.error(TsResponse.class))
                .map(r -> assembleErrorDetails(i18n, r))
                .orElse(i18n.errTRestSCantExtractErrorMessage());
    }

    public static String toText(final ErrorType error) {
        // For code 404 and detail Not found this gives 404 : Not found.
        return error.getCode() + " : " + error.getDetail();
    }
}
