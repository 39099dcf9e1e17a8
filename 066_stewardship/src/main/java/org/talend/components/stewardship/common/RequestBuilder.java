/*
 * Builds the REST paths and the base HTTP request settings for the stewardship sprint API. All the
 * URI helpers chain from buildRoot, so every path starts with ROOT_URI, the sprint id and the
 * external-integrations segment. buildContextHeaderValue turns optional job globals from the
 * runtime context into a semicolon-separated key=value string. buildBaseRequestConfig maps a
 * stewardship dataset onto a fresh HTTP client configuration with bearer auth, retries, JSON
 * format and an Accept header, which callers then extend for each request.
 */
package org.talend.components.stewardship.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.Header;
import org.talend.components.http.configuration.HttpVersion;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.Retry;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.datastore.StewardshipDatastore;
import org.talend.sdk.component.api.context.RuntimeContextHolder;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class RequestBuilder {
    private static final String JOB_NAME = "jobName";
    private static final String JOB_VERSION = "jobVersion";
    private static final String INTEGRATION_ID = "talend-studio";
    public static final String MEDIA_TYPE_JSON = "application/json";
    public static final String ROOT_URI = "/api/data-governance/sprints";

    /**
     * The sprint id is concatenated verbatim, without encoding. For "s1" the result is
     * /api/data-governance/sprints/s1/external-integrations, and a null id becomes the text null
     * in the path.
     */
    public static String buildRoot(final String sprintId) {
        return ROOT_URI + "/" + sprintId + "/external-integrations";
    }

    public static String recordsURI(final String sprintId) {
        return buildRoot(sprintId) + "/records";
    }

    /**
     * For "s1" this yields .../sprints/s1/external-integrations/records/actions/create-or-update;
     * deleteByIdURI below differs only in its last segment.
     */
    public static String createOrUpdateURI(final String sprintId) {
        return buildRoot(sprintId) + "/records" + "/actions/create-or-update";
    }

    public static String deleteByIdURI(final String sprintId) {
        return buildRoot(sprintId) + "/records" + "/actions/delete-by-id";
    }

    /**
     * The source pair always comes first. A null context or a missing global simply drops that
     * pair, so with jobName Load and no jobVersion the result is
     * source=talend-studio;job-name=Load.
     */
    public static String buildContextHeaderValue(final RuntimeContextHolder context) {
        final List<String> pairs = new ArrayList<>();
        pairs.add("source=" + RequestBuilder.INTEGRATION_ID);
        // adds those 2 optional values
        Optional.ofNullable(context)
                .map(c -> c.getGlobal(JOB_NAME))
                .ifPresent(it -> pairs.add("job-name=" + it));
        Optional.ofNullable(context)
                .map(c -> c.getGlobal(JOB_VERSION))
                .ifPresent(it -> pairs.add("job-version=" + it));
        return String.join(";", pairs);
    }

    /**
     * Each call creates new request, datastore, authentication, retry and dataset objects, so
     * callers may change the result freely. The dataset and its datastore must be non-null, or
     * getDatastore or the datastore getters throw NullPointerException.
     */
    public static RequestConfig buildBaseRequestConfig(final StewardshipDataset stewardDataset,
            final RuntimeContextHolder context) {
        final StewardshipDatastore stewardDatastore = stewardDataset.getDatastore();
        final RequestConfig request = new RequestConfig();
        request.setHttpVersion(HttpVersion.HTTP_1_1);
        request.setDieOnError(true);


        final Datastore httpDatastore = new Datastore();
        httpDatastore.setBase(stewardDatastore.getUrl());

        final Authentication authentication = new Authentication();
        authentication.setType(Authorization.AuthorizationType.Bearer);
        authentication.setBearerToken(stewardDatastore.getToken());
        httpDatastore.setAuthentication(authentication);

        final Retry retry = new Retry();
        retry.setMaxAttempts(stewardDatastore.getMaxAttempts());
        httpDatastore.setRetry(retry);

        final Dataset httpDataset = new Dataset();
        httpDataset.setDatastore(httpDatastore);

        httpDataset.setFormat(Format.JSON);
        httpDataset.setReturnedContent(OutputContent.BODY_ONLY);

        // The header flag is set before the Accept header is appended to the dataset's header
        // list, and callers can add further headers to that same list.
        httpDataset.setHasHeaders(true);
        httpDataset.getHeaders()
                .add(new Header("Accept", RequestBuilder.MEDIA_TYPE_JSON, Header.HeaderQueryDestination.MAIN));
        request.setDataset(httpDataset);

        return request;
    }

}
