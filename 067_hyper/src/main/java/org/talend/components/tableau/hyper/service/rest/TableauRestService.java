package org.talend.components.tableau.hyper.service.rest;

import com.vallalor.rest.model.DataSourceType;
import com.vallalor.rest.model.FileUploadType;
import com.vallalor.rest.model.TableauCredentialsType;
import com.vallalor.rest.model.TsRequest;
import com.vallalor.rest.model.TsResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.components.tableau.hyper.util.RequestConstructor;
import org.talend.components.tableau.hyper.util.ResponseUtil;
import org.talend.components.tableau.hyper.util.Utils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Response;

@Slf4j
@Service
public class TableauRestService extends BaseService {

    private static final long serialVersionUID = -5863595206735423460L;

    /**
     * Keyword for filter datasources which are .hyper files during obtaining list of datasources.
     */
    public static final String HYPER_FILE_TYPE = "hyper";

    /**
     * When filesize grow more that 64MB used strategy with splitting and appending datasource to server.
     */
    public static final int FILESIZE_LIMIT = 64 * 1024 * 1024;

    /**
     * If need upload file greater that FILESIZE_LIMIT bytes given file will be splitted on multiple parts (each part - UPLOAD_FILE_SIZE bytes).
     */
    public static final int UPLOAD_FILE_SIZE = 5 * 1024 * 1024;

    @Service
    private RestApiHttpClient client;

    @Service
    private I18n i18n;

    @Service
    private TableauRequestBodyService requestBodyService;

    @Service
    private CacheableRestService cacheableRest;

    @Service
    private RestInternalService internalService;

    @Service
    private Utils utils;

    @Service
    private TableauProjectService projectService;

    /**
     * Perform simple login request to check credentials correctly.
     *
     * @param datastore connection information.
     * @return {@code true} if was got response from server, {@code false} otherwise.
     */
    public boolean checkCredentials(final TableauDatastore datastore) {
        return internalService.checkCredentials(datastore);
    }

    /**
     * Queries list of datasources from Tableau server.
     *
     * @param datastore connection information.
     * @param projectName inside project name.
     * @param force force new login request.
     * @return list of {@code DataSourceType} or empty list if the project isn't found.
     */
    public List<DataSourceType> getDataSources(
            final TableauDatastore datastore,
            final String projectName,
            final boolean force) {
        return projectService.getProjectId(datastore, projectName, force)
                .map(projectId ->
                        cacheableRest.getDataSources(datastore, force).stream()
                                .filter(ds -> Objects.equals(ds.getProject().getId(), projectId))
                                .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * Filters list of datasources on equals specified datasource name.
     *
     * @param datastore connection information.
     * @param projectName inside project name.
     * @param datasourceName datasource name.
     * @param force force new login request.
     * @return filtered list of {@code DataSourceType} or empty list if the project isn't found.
     */
    public List<DataSourceType> getDataSources(
            final TableauDatastore datastore,
            final String projectName,
            final String datasourceName,
            final boolean force) {

        return getDataSources(datastore, projectName, force).stream()
                .filter(ds -> Objects.equals(datasourceName, ds.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Download datasource from Tableau Server and return Path to local copy.
     *
     * @param datastore connection information.
     * @param projectName inside project name.
     * @param dataSourceName desired datasource.
     * @return {@code Path} to local copy.
     */
    public Path downloadDatasource(
            final TableauDatastore datastore,
            final String projectName,
            final String dataSourceName) {

        final String siteId = getSiteId(datastore);

        final String datasourceId = getDatasourceId(datastore, dataSourceName, projectName, false)
                .orElseThrow(() ->
                        new ComponentException(i18n.errorDatasourceNotExist(dataSourceName, datastore.getServerUrl())));

        log.debug(i18n.systemBeforeDownloadDatasource(dataSourceName));
        final Response<byte[]> response =
                client.getDataSourceContent(datastore.getServerUrl(), token(datastore), siteId, datasourceId);

        if (response.status() != 200) {
            throw new ComponentException(i18n.errGetDataSourceCantDownload(dataSourceName, assembleErrorDetails(response)));
        }

        return extractAndWriteTmpHyperFileFromResponseBody(response);
    }

    /**
     * This method writes response to local file,
     * then since result from Tableau is a zip archive need unpack archive and move extracted file running query to temporary directory.
     * After extraction needs to delete temporary directories and zip archive file.
     *
     * @param response from Tableau
     * @return path to extracted .hyper file.
     */
    private Path extractAndWriteTmpHyperFileFromResponseBody(final Response<byte[]> response) {
        // The Content-Disposition file name is kept when present so the downloaded archive gets a
        // matching local name; otherwise a generated temp path is used.
        final Path file = Paths.get(Optional.ofNullable(ResponseUtil.getContentDisposition(response))
                .map(cd -> utils.newTmpFilePath(cd.getFileName()))
                .orElseGet(utils::newTmpFilePath));

        // Extraction goes into a separate fresh directory so the search below only sees files from
        // this archive.
        final Path dirPath = Paths.get(utils.newTmpFilePath());

        try {
            Files.write(file, response.body());
            utils.unpack(file, dirPath);
        } catch (IOException e) {
            throw new ComponentException(i18n.errCantWriteToFile(), e);
        } finally {
            // The archive is removed whether or not unpacking succeeded; a failed delete is only
            // logged, so the original error is not masked.
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                log.error(i18n.systemFileCantDelete(file.toString()), e);
            }
        }

        // The name test is a plain suffix check on "hyper", so any file whose name ends with those
        // letters counts, searched at any depth.
        try (final Stream<Path> stream = Files.find(
                dirPath,
                Integer.MAX_VALUE,
                (path, attributes) ->
                        Optional.ofNullable(path.getFileName()).map(Path::toString)
                                .filter(name -> name.endsWith(HYPER_FILE_TYPE))
                                .isPresent())) {

            // must be only one hyper file in unpacking files.
            final List<Path> collect = stream.collect(Collectors.toList());

            // Exactly one match is required; zero means the datasource is not a hyper extract and
            // several make the choice ambiguous.
            if (collect.isEmpty()) {
                throw new ComponentException(i18n.errGetDataSourceIsNotHyper());
            } else if (collect.size() > 1) {
                throw new ComponentException(i18n.errGetDataSourceContainsNotOneExtract());
            }

            final Path pathInUnpackedDirectory = collect.get(0);
            final String resultDir = utils.newTmpFilePath();
            // A path with no file name component falls back to a random name so the move target is
            // always a file inside resultDir.
            final Path targetHyperFilePath = Paths.get(resultDir, Optional.ofNullable(pathInUnpackedDirectory.getFileName())
                    .map(Object::toString)
                    .orElse(utils.generateRandomName()));

            utils.createParentDirectories(targetHyperFilePath);
            Files.move(pathInUnpackedDirectory, targetHyperFilePath, StandardCopyOption.REPLACE_EXISTING);
            // The unpack directory is removed only after the move, so the chosen file survives the
            // cleanup.
            Utils.delete(dirPath);

            log.debug(i18n.systemPathToLocalFile(targetHyperFilePath.toString()));

            return targetHyperFilePath;

        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Publishes datastore to server; files of FILESIZE_LIMIT bytes or more are uploaded by parts.
     *
     * @param datastore connection information.
     * @param file with data.
     * @param projectName inside project name.
     * @param dataSourceName datasource name.
     * @param overwrite overwrite existed datasource or not.
     * @param append append results to datasource or not.
     * @return query processing result from server.
     */
    public TsResponse publishDatastore(
            final TableauDatastore datastore,
            final File file,
            final String projectName,
            final String dataSourceName,
            final boolean overwrite,
            final boolean append) throws IOException {

        // File.length returns 0 for a missing file, which sends it down the single-request path.
        final long fileSize = file.length();

        // At exactly 64 MiB the chunked upload is used; below it the whole file goes in one
        // request.
        if (fileSize >= FILESIZE_LIMIT) {

            /** Initialization and get uploadSessionId */
            TsResponse response = initiateFileUpload(datastore);
            // An error response from the server is passed back to the caller instead of being
            // thrown.
            if (response != null && response.getError() != null) {
                return response;
            }

            // Without an error but also without a session id the upload cannot continue, so this
            // is treated as unexpected.
            final String uploadSessionId = Optional.ofNullable(response)
                    .map(TsResponse::getFileUpload)
                    .map(FileUploadType::getUploadSessionId)
                    .orElseThrow(() -> new ComponentException(i18n.errUnexpected()));

            response = appendToFileUpload(datastore, file, uploadSessionId);
            if (response != null && response.getError() != null) {
                return response;
            }

            return finishFileUploadDatasource(datastore, uploadSessionId, projectName, dataSourceName, overwrite, append);
        }

        return postDatasource(datastore, file, projectName, dataSourceName, overwrite, append);
    }

    /**
     * Init request to server for uploading by parts.
     *
     * @param datastore connection information.
     * @return query processing result from server.
     */
    private TsResponse initiateFileUpload(final TableauDatastore datastore) {
        final String siteId = getSiteId(datastore);
        final String serverUrl = datastore.getServerUrl();

        final Response<TsResponse> response = client.postInitiateFileUpload(serverUrl, token(datastore), siteId);

        // Initiating an upload session is expected to return 201; any other status is logged and
        // converted to an error TsResponse.
        if (response.status() == 201) {
            log.info(i18n.infoInitFileUploadedOk(serverUrl, datastore.getSite()));
            return response.body();
        } else {
            log.error(i18n.errorInitFileUploadedNOk(serverUrl, datastore.getSite(), assembleErrorDetails(response)));
            return response.error(TsResponse.class);
        }
    }

    /**
     * Append data to request for uploading by parts.
     *
     * @param datastore connection information.
     * @param file with data.
     * @param uploadSessionId identification of upload session.
     * @return query processing result from server.
     */
    private TsResponse appendToFileUpload(
            final TableauDatastore datastore,
            final File file,
            final String uploadSessionId) throws IOException {

        final String siteId = getSiteId(datastore);
        // For an empty file the loop never runs and null is returned, which publishDatastore
        // treats as success and goes on to finish.
        TsResponse lastResponse = null;

        try (final FileInputStream inputStream = new FileInputStream(file)) {

            final long totalSize = file.length();
            final byte[] buffer = new byte[UPLOAD_FILE_SIZE];

            int numReadBytes;
            // An int counter is enough only for progress logging; it would overflow for files
            // beyond 2 GiB.
            int totalRead = 0;

            while ((numReadBytes = inputStream.read(buffer)) != -1) {

                totalRead += numReadBytes;
                byte[] toWrite;

                // A full read sends the shared buffer directly; a short final read is copied so
                // the body has no trailing stale bytes. Each body is serialised before the next
                // read overwrites the buffer.
                if (numReadBytes == buffer.length) {
                    toWrite = buffer;
                } else {
                    toWrite = new byte[numReadBytes];
                    System.arraycopy(buffer, 0, toWrite, 0, numReadBytes);
                }

                // Append requests carry a null payload, which still produces an empty
                // request_payload part alongside the chunk.
                final TableauRequestBody payload = requestBodyService.makeTableauRequestBody()
                        .put(TableauRequestBody.REQUEST_PAYLOAD, null)
                        .put(TableauRequestBody.TABLEAU_FILE, toWrite)
                        .put(TableauRequestBody.FILE_NAME, file.getName());

                // Every chunk gets a new random boundary, so the Content-Type header must be built
                // from this body's own boundary.
                final String boundary = payload.getBoundary();
                final Response<TsResponse> response =
                        client.putAppendToFileUpload(
                                datastore.getServerUrl(), token(datastore), buildMixedContentType(boundary),
                                siteId, uploadSessionId, payload);

                // The first failed chunk stops the upload; its error is returned and no later
                // chunks are sent.
                if (response.status() != 200) {
                    log.error(i18n.errorAppendPartUploadedNOk(
                            datastore.getServerUrl(), datastore.getSite(),
                            file.getName(), totalRead, totalSize, assembleErrorDetails(response)));
                    lastResponse = response.error(TsResponse.class);
                    break;
                } else {
                    lastResponse = response.body();
                    FileUploadType fileUpload = lastResponse.getFileUpload();
                    log.info(i18n.infoAppendPartUploadedOk(
                            datastore.getServerUrl(), datastore.getSite(),
                            file.getName(), totalRead, totalSize,
                            fileUpload.getUploadSessionId(),
                            fileUpload.getFileSize().intValue()));
                }
            }
        }

        // This message is logged even after a break on a failed chunk.
        log.info(i18n.infoAppendPartsOk(uploadSessionId, file.toString()));
        return lastResponse;
    }

    /**
     * Finalization uploading datasource with by parts upload.
     *
     * @param datastore connection information.
     * @param uploadSessionId identification of upload session.
     * @param projectName inside project name.
     * @param dataSourceName datasource name.
     * @param overwrite overwrite existed datasource or not.
     * @param append append results to datasource or not.
     * @return query processing result from server.
     */
    private TsResponse finishFileUploadDatasource(
            @NonNull final TableauDatastore datastore,
            @NonNull final String uploadSessionId,
            @NonNull final String projectName,
            @NonNull final String dataSourceName,
            final boolean overwrite,
            final boolean append) {

        final String siteId = getSiteId(datastore);

        // The project is resolved only now, after all chunks are uploaded, so a missing project
        // fails late with an exception.
        final String projectId = projectService.getProjectId(datastore, projectName, false)
                .orElseThrow(() -> new ComponentException(i18n.restErrCantFindSpecifiedProject()));

        final TsRequest tsRequest = RequestConstructor.makeNewDatastore(projectId, dataSourceName);
        // The finish request has a payload part only; the data is already on the server under the
        // session id.
        final TableauRequestBody payload =
                requestBodyService.makeTableauRequestBody().put(TableauRequestBody.REQUEST_PAYLOAD, tsRequest);

        final String boundary = payload.getBoundary();
        final Response<TsResponse> response =
                client.postFinishFileUploadDatasource(
                        datastore.getServerUrl(), token(datastore),
                        buildMixedContentType(boundary),
                        siteId, HYPER_FILE_TYPE, uploadSessionId, overwrite, append, payload);

        // Publishing answers 201 on success; other statuses are logged and returned as an error
        // response.
        if (response.status() == 201) {
            final TsResponse tsResponse = response.body();
            final DataSourceType datasource = tsResponse.getDatasource();
            log.debug(i18n.systemFinishUploadPartsOk(
                    datastore.getServerUrl(), datastore.getSite(),
                    datasource.getName(), datasource.getId()));
            return tsResponse;
        }

        log.error(i18n.errorFinishUploadPartsNok(
                response.status(), datastore.getServerUrl(), datastore.getSite(),
                dataSourceName, assembleErrorDetails(response)));
        return response.error(TsResponse.class);
    }

    /**
     * Publishes datastore to server in a single request.
     *
     * @param datastore connection information.
     * @param file with data.
     * @param projectName inside project name.
     * @param dataSourceName datasource name.
     * @param overwrite overwrite existed datasource or not.
     * @param append append results to datasource or not.
     * @return query processing result from server.
     */
    private TsResponse postDatasource(
            final TableauDatastore datastore,
            final File file,
            final String projectName,
            final String dataSourceName,
            final boolean overwrite,
            final boolean append) {

        final String siteId = getSiteId(datastore);

        final String projectId = projectService.getProjectId(datastore, projectName, false)
                .orElseThrow(() -> new ComponentException(i18n.restErrCantFindSpecifiedProject()));

        final TsRequest tsRequest = RequestConstructor.makeNewDatastore(projectId, dataSourceName);
        final String token = token(datastore);

        // The whole file is read into memory when the body is serialised, which is why large files
        // use the chunked path instead.
        final TableauRequestBody body =
                requestBodyService.makeTableauRequestBody()
                        .put(TableauRequestBody.REQUEST_PAYLOAD, tsRequest)
                        .put(TableauRequestBody.TABLEAU_DATASOURCE, file);

        final String boundary = body.getBoundary();
        log.debug(i18n.systemPublishingHyperFile(file.toString(), dataSourceName, overwrite, append));
        final Response<TsResponse> response =
                client.postDataSource(datastore.getServerUrl(), token, buildMixedContentType(boundary),
                        siteId, overwrite, append, body);

        final int code = response.status();
        if (code == 201) {
            final TsResponse tsResponse = response.body();
            final DataSourceType ds = tsResponse.getDatasource();
            log.info(i18n.infoPublishedDatasource(
                    code, file.getName(), datastore.getServerUrl(), datastore.getSite(),
                    ds.getName(), ds.getId()));
            return tsResponse;
        } else {
            log.error(i18n.errorPublishedDatasource(dataSourceName, code, assembleErrorDetails(response)));
            return response.error(TsResponse.class);
        }
    }

    /**
     * Login request to Tableau.
     *
     * @param datastore connection information.
     * @return user's credentials.
     */
    private TableauCredentialsType signIn(final TableauDatastore datastore) {
        return cacheableRest.signIn(datastore);
    }

    /**
     * For given datasource name returns it ID.
     *
     * @param datastore connection information.
     * @param datasourceName datasource name.
     * @param projectName inside project name.
     * @param force force new login request.
     * @return {@code Optional} with datasource ID or {@code Optional.empty()} if no datasources for given
     * datasource name.
     */
    private Optional<String> getDatasourceId(
            final TableauDatastore datastore,
            final String datasourceName,
            final String projectName,
            final boolean force) {

        final List<DataSourceType> dataSources = cacheableRest.getDataSources(datastore, force);

        // Datasources are fetched first and matched by both project id and name; a missing project
        // or name gives empty.
        return projectService.getProjectId(datastore, projectName, force).flatMap(prId ->
                dataSources.stream()
                        .filter(ds -> Objects.equals(ds.getProject().getId(), prId))
                        .filter(ds -> Objects.equals(ds.getName(), datasourceName))
                        .findAny()
                        .map(DataSourceType::getId));
    }

    private String getSiteId(final TableauDatastore datastore) {
        // Each call goes through signIn; repeated calls rely on the caching service to avoid a new
        // login each time.
        return signIn(datastore).getSite().getId();
    }

    /**
     * Returns freshly got token.
     *
     * @param datastore connection information.
     * @return token valid for client.
     */
    private String token(final TableauDatastore datastore) {
        return signIn(datastore).getToken();
    }

    /**
     * Builds request content type.
     *
     * @param boundary which is a separators.
     * @return content type string.
     */
    private static String buildMixedContentType(final String boundary) {
        return "multipart/mixed; boundary=" + boundary;
    }

    public String assembleErrorDetails(final Response<?> response) {
        return RequestConstructor.assembleErrorDetails(i18n, response);
    }
}
