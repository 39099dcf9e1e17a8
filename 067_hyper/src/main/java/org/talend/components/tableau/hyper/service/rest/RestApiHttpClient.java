package org.talend.components.tableau.hyper.service.rest;

import com.vallalor.rest.model.TsRequest;
import com.vallalor.rest.model.TsResponse;

import java.io.Serializable;

import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Base;
import org.talend.sdk.component.api.service.http.Codec;
import org.talend.sdk.component.api.service.http.Header;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.http.Path;
import org.talend.sdk.component.api.service.http.Query;
import org.talend.sdk.component.api.service.http.Request;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.service.http.UseConfigurer;

/**
 * Every request gets an Accept header of application/json from TableauConfigurer, so response
 * bodies are JSON-mapped into TsResponse.
 */
@UseConfigurer(TableauConfigurer.class)
@Service
public interface RestApiHttpClient extends HttpClient, Serializable {

    /**
     * The API version is fixed in every request path, so all endpoints below resolve to serverUrl
     * + /api/3.9/...
     */
    String API_VERSION = "3.9";

    /**
     * Query parameter names for paged listings; page numbers used by the callers start at 1.
     */
    String PAGE_SIZE = "pageSize";

    String PAGE_NUMBER = "pageNumber";

    /**
     * Header that carries the session token returned by sign-in on every authenticated call.
     */
    String HEADER_TABLEAU_AUTH = "X-Tableau-Auth";

    /**
     * Path placeholder names; each must match the {name} segment in the request paths below.
     */
    String SITE_ID = "siteId";

    String PROJECT_ID = "projectId";

    String DATASOURCE_ID = "datasourceId";

    String UPLOAD_ID = "uploadId";

    /**
     * The header name is lower case; callers pass the actual content type value per request.
     */
    String HEADER_CONTENT_TYPE = "content-type";

    String DATASOURCE_TYPE = "datasourceType";

    /**
     * Query parameter names for publishing; overwrite and append are sent as booleans.
     */
    String OVERWRITE = "overwrite";

    String APPEND = "append";

    /**
     * The upload session id query is sent without URL encoding (encode = false on the parameter
     * that uses it).
     */
    String UPLOAD_SESSION_ID = "uploadSessionId";

    /**
     * Comma-separated field selection; fetchDataSources asks for the default fields plus size.
     */
    String FIELDS = "fields";

    // main API URL is $base + /api/ + $apiVersion

    /**
     * Sign in to the server.
     *
     * @param serverUrl   The base server URL to authenticate against.
     * @param contentType must be set to application/json to indicate that the request is a JSON payload.
     * @param body        The JSON payload that includes all the options to sign in. See {@link TsRequest}.
     * @return The authorization token and user information. See {@link TsResponse}.
     */
    @Request(method = "POST", path = "/api/" + API_VERSION + "/auth/signin")
    Response<TsResponse> signIn(@Base String serverUrl,
                                @Header(HEADER_CONTENT_TYPE) String contentType,
                                TsRequest body);

    /**
     * Sign out of the server and end the session.
     *
     * @param serverUrl The base server URL to authenticate against.
     * @param token     The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @return 204 No content.
     */
    @Request(method = "POST", path = "/api/" + API_VERSION + "/auth/signout")
    Response<TsResponse> signOut(@Base String serverUrl,
                                 @Header(HEADER_TABLEAU_AUTH) String token);


    /**
     * Return a list of projects on the specified site.
     *
     * @param serverUrl  The base server URL to authenticate against.
     * @param token      The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param siteId     The site id.
     * @param pageSize   A parameter you can use with paging through the results. It indicates the maximum number of
     *                   items to return in a single response.
     * @param pageNumber A parameter you can use with paging through the results. It indicates which page of the result
     *                   set to return.
     * @return The list of projects. See {@link TsResponse}.
     */
    @Request(path = "/api/" + API_VERSION + "/sites/{siteId}/projects")
    Response<TsResponse> getProjects(@Base String serverUrl,
                                     @Header(HEADER_TABLEAU_AUTH) String token,
                                     @Path(SITE_ID) String siteId,
                                     @Query(PAGE_SIZE) int pageSize,
                                     @Query(PAGE_NUMBER) int pageNumber);

    /**
     * Creates a new project on the specified site.
     *
     * @param serverUrl   The base server URL to authenticate against.
     * @param siteId      The site id.
     * @param token       The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param contentType must be to application/json to indicate this is a JSON request.
     * @param project     The request describing the project to create.
     * @return The new project. See {@link TsResponse}.
     */
    @Request(method = "POST", path = "/api/" + API_VERSION + "/sites/{siteId}/projects")
    Response<TsResponse> createProject(@Base String serverUrl,
                                       @Path(SITE_ID) String siteId,
                                       @Header(HEADER_TABLEAU_AUTH) String token,
                                       @Header(HEADER_CONTENT_TYPE) String contentType,
                                       TsRequest project);

    /**
     * Deletes the specified project.
     *
     * @param serverUrl The base server URL to authenticate against.
     * @param siteId    The site id.
     * @param token     The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param projectId The project id.
     * @return No content.
     */
    @Request(method = "DELETE", path = "/api/" + API_VERSION + "/sites/{siteId}/projects/{projectId}")
    Response<TsResponse> deleteProject(@Base String serverUrl,
                                       @Header(HEADER_TABLEAU_AUTH) String token,
                                       @Path(SITE_ID) String siteId,
                                       @Path(PROJECT_ID) String projectId);


    /**
     * List the data sources on a site.
     *
     * @param serverUrl  The base server URL to authenticate against.
     * @param token      The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param siteId     The site id.
     * @param pageSize   A parameter you can use with paging through the results. It indicates the maximum number of
     *                   items to return in a single response.
     * @param pageNumber A parameter you can use with paging through the results. It indicates which page of the result
     *                   set to return.
     * @param fields     A comma-separated list of fields to be included.
     * @return The list of data sources. See {@link TsResponse}.
     */
    @Request(path = "/api/" + API_VERSION + "/sites/{siteId}/datasources")
    Response<TsResponse> getDataSources(@Base String serverUrl,
                                        @Header(HEADER_TABLEAU_AUTH) String token,
                                        @Path(SITE_ID) String siteId,
                                        @Query(PAGE_SIZE) int pageSize,
                                        @Query(PAGE_NUMBER) int pageNumber,
                                        @Query(FIELDS) String fields);


    /**
     * Download the data source content.
     *
     * @param serverUrl    The base server URL to authenticate against.
     * @param token        The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param siteId       The site id.
     * @param datasourceId The datasource id.
     * @return The data source content as raw bytes.
     */
    @Request(path = "/api/" + API_VERSION + "/sites/{siteId}/datasources/{datasourceId}/content")
    Response<byte[]> getDataSourceContent(@Base String serverUrl,
                                          @Header(HEADER_TABLEAU_AUTH) String token,
                                          @Path(SITE_ID) String siteId,
                                          @Path(DATASOURCE_ID) String datasourceId);

    /**
     * Remove a data source from a site.
     *
     * @param serverUrl    The base server URL to authenticate against.
     * @param token        The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param siteId       The site id.
     * @param datasourceId The datasource id.
     * @return No content.
     */
    @Request(method = "DELETE", path = "/api/" + API_VERSION + "/sites/{siteId}/datasources/{datasourceId}")
    Response<Void> deleteDataSource(@Base String serverUrl,
                                    @Header(HEADER_TABLEAU_AUTH) String token,
                                    @Path(SITE_ID) String siteId,
                                    @Path(DATASOURCE_ID) String datasourceId);


    /**
     * Publish a new data source to a site.
     *
     * @param serverUrl   The base server URL to authenticate against.
     * @param token       The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param contentType must be set to multipart/mixed with a boundary parameter.
     * @param siteId      The site id.
     * @param overwrite   A parameter you can use to specify whether to overwrite any datasource that resides on the site with the same name
     * @param append      A parameter you can use to specify whether to append the data to existing datasource.
     * @param body        The request body with the datasource description and the payload
     * @return The datasource published. See {@link TsResponse}.
     */
    @Codec(encoder = TableauMapEncoder.class)
    @Request(method = "POST", path = "/api/" + API_VERSION + "/sites/{siteId}/datasources")
    Response<TsResponse> postDataSource(@Base String serverUrl,
                                        @Header(HEADER_TABLEAU_AUTH) String token,
                                        @Header(HEADER_CONTENT_TYPE) String contentType,
                                        @Path(SITE_ID) String siteId,
                                        @Query(OVERWRITE) boolean overwrite,
                                        @Query(APPEND) boolean append,
                                        TableauRequestBody body);

    /**
     * Initiate a file upload session by creating an unique session identifier (upload session ID).
     *
     * @param serverUrl The base server URL to authenticate against.
     * @param token     The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param siteId    The site id.
     * @return The fileUpload. See {@link TsResponse}.
     */
    @Request(method = "POST", path = "/api/" + API_VERSION + "/sites/{siteId}/fileUploads")
    Response<TsResponse> postInitiateFileUpload(@Base String serverUrl,
                                                @Header(HEADER_TABLEAU_AUTH) String token,
                                                @Path(SITE_ID) String siteId);

    /**
     * Upload a chunk of a file to the server within an upload session.
     *
     * @param serverUrl   The base server URL to authenticate against.
     * @param token       The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param contentType use multipart/mixed that contains both a request part and a data part. The request part describes the
     *                    mime type and optionally the file name of the data part. The data part contains the file contents and must
     *                    use application/octet-stream as the mime type
     * @param siteId      The site id.
     * @param uploadId    The upload session id.
     * @param body        The request body with the file description and the payload
     * @return The fileUpload. See {@link TsResponse}.
     */
    @Codec(encoder = TableauMapEncoder.class)
    @Request(method = "PUT", path = "/api/" + API_VERSION + "/sites/{siteId}/fileUploads/{uploadId}")
    Response<TsResponse> putAppendToFileUpload(@Base String serverUrl,
                                               @Header(HEADER_TABLEAU_AUTH) String token,
                                               @Header(HEADER_CONTENT_TYPE) String contentType,
                                               @Path(SITE_ID) String siteId,
                                               @Path(UPLOAD_ID) String uploadId,
                                               TableauRequestBody body);


    /**
     * Publish a new data source to a site from a file upload session.
     *
     * @param serverUrl       The base server URL to authenticate against.
     * @param token           The token from a previously authenticated session ({@link RestApiHttpClient#signIn(String, String, TsRequest)}).
     * @param contentType     must be set to multipart/mixed with a boundary parameter.
     * @param siteId          The site id.
     * @param datasourceType  A parameter you can use to specify the data type.
     * @param uploadSessionId A parameter you can use to specify the ID of an upload session. If you specify this parameter,
     *                        do not specify the payload part because the data for the request is actually stored under the session.
     * @param overwrite       A parameter you can use to specify whether to overwrite any datasource that resides on the site with the same name
     * @param append          A parameter you can use to specify whether to append the data to existing datasource.
     * @param body            The request body with the datasource description
     * @return The datasource published. See {@link TsResponse}.
     */

    @Codec(encoder = TableauMapEncoder.class)
    @Request(method = "POST", path = "/api/" + API_VERSION + "/sites/{siteId}/datasources")
    Response<TsResponse> postFinishFileUploadDatasource(@Base String serverUrl,
                                                        @Header(HEADER_TABLEAU_AUTH) String token,
                                                        @Header(HEADER_CONTENT_TYPE) String contentType,
                                                        @Path(SITE_ID) String siteId,

                                                        @Query(DATASOURCE_TYPE) String datasourceType,
                                                        @Query(value = UPLOAD_SESSION_ID, encode = false) String uploadSessionId,
                                                        @Query(OVERWRITE) boolean overwrite,
                                                        @Query(APPEND) boolean append,

                                                        TableauRequestBody body);

}
