package org.talend.components.qlik.output;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.bind.Jsonb;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.common.httpclient.api.BodyFormat;
import org.talend.components.common.httpclient.api.HTTPClient;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.configuration.Dataset;
import org.talend.components.http.configuration.Datastore;
import org.talend.components.http.configuration.Format;
import org.talend.components.http.configuration.HttpVersion;
import org.talend.components.http.configuration.OutputContent;
import org.talend.components.http.configuration.Param;
import org.talend.components.http.configuration.RequestBody;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.configuration.auth.APIKey;
import org.talend.components.http.configuration.auth.Authentication;
import org.talend.components.http.configuration.auth.Authorization;
import org.talend.components.http.output.AbstractHTTPOutput;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.httpClient.HTTPClientService;
import org.talend.components.qlik.datastore.QlikDatastore;
import org.talend.components.qlik.migration.QlikOutputMigrationHandler;
import org.talend.components.qlik.service.QlikI18n;
import org.talend.components.qlik.service.QlikRestClient;
import org.talend.components.qlik.service.model.DataFile;
import org.talend.components.qlik.service.model.KnowledgeBase;
import org.talend.components.qlik.service.model.KnowledgeBaseDataSource;
import org.talend.components.qlik.service.model.KnowledgeBaseDataSourceFileConfiguration;
import org.talend.components.qlik.service.model.Space;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.ReturnVariables;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.service.http.Response;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;

@Slf4j
@ReturnVariables.ReturnVariable(
    value = "FILE_ID",
    availability = ReturnVariables.ReturnVariable.AVAILABILITY.AFTER,
    description = "File ID")
@Version(value = 2, migrationHandler = QlikOutputMigrationHandler.class)
@Icon(value = Icon.IconType.CUSTOM, custom = "QlikOutput")
@DriverRunner(name = "Output")
@Documentation("Uploads data files to Qlik Cloud and optionally indexes them into a knowledge base.")
public class QlikOutput extends AbstractHTTPOutput<QlikOutputConfiguration> {

    /**
     * Qlik API fixed value
     */
    private static final String KNOWLEDGE_BASE_FILE_TYPE = "file";

    private final QlikRestClient restClient;

    private final QlikI18n qlikI18n;

    private QlikOutputConfiguration configuration;

    private final transient Jsonb jsonb;

    @RuntimeContext
    @Setter(AccessLevel.PACKAGE)
    private transient RuntimeContextHolder context;

    public QlikOutput(@Option("configuration") final QlikOutputConfiguration configuration,
            final HTTPClientService client,
            QlikRestClient restClient,
            QlikI18n qlikI18n,
            final I18n i18n,
            final Jsonb jsonb) {
        super(configuration, client, i18n);
        this.restClient = restClient;
        this.qlikI18n = qlikI18n;
        this.jsonb = jsonb;
    }

    @RunAtDriver
    public void run() {
        validateConfiguration();

        Space space = getTargetSpace();

        KnowledgeBase knowledgeBase = null;
        // An empty knowledge base id counts as no knowledge base, so neither registration nor
        // indexing happens.
        boolean hasKnowledgeBase = configuration.getKnowledgeBaseId() != null && !configuration.getKnowledgeBaseId().isEmpty();

        if (hasKnowledgeBase) {
            knowledgeBase = fetchKnowledgeBase();
        }

        if (isCreateOrUpdateAction()) {
            if (configuration.getFileUploadMode() == FileUploadMode.SINGLE_FILE) {
                KnowledgeBaseDataSource dataSource = uploadFileAndRegisterInKnowledgeBase(space, configuration.getLocalFile(),
                        configuration.getFileName(), knowledgeBase);
                // A null data source means no knowledge base was configured, so indexing is
                // skipped even if it is enabled.
                if (dataSource != null && configuration.isIndexKnowledgeBaseFile()) {
                    indexDataSourceFile(knowledgeBase, dataSource.getId(), configuration.getFileName());
                }

            } else if (configuration.getFileUploadMode() == FileUploadMode.MULTI_FILE) {
                File dir = new File(configuration.getDirectoryPath());
                if (!dir.isDirectory()) {
                    throw new ComponentException(qlikI18n.errorNotADirectory(configuration.getDirectoryPath()));
                }
                // Only regular files directly inside the directory are taken; subdirectories are
                // not walked.
                File[] files = dir.listFiles((f, name) -> new File(f, name).isFile());
                // listFiles returns null on an I/O error, in which case nothing is uploaded and no
                // error is raised.
                if (files != null) {
                    Set<KnowledgeBaseDataSource> knowledgeBaseDataSources =
                            uploadFilesAndRegisterInKnowledgeBase(Arrays.asList(files), space, knowledgeBase);
                    // In multi-file mode the whole data source is indexed, unlike single-file
                    // mode, which indexes only the named file.
                    if (!knowledgeBaseDataSources.isEmpty() && configuration.isIndexKnowledgeBaseFile()) {
                        for (KnowledgeBaseDataSource dataSource : knowledgeBaseDataSources) {
                            log.info("Indexing data source {} of knowledge base {}", dataSource.getId(), knowledgeBase.getId());
                            indexDataSource(knowledgeBase, dataSource.getId());
                        }
                    }
                }
            }
        } else if (OutputAction.DELETE.equals(configuration.getOutputAction())) {
            DataFile dataFile = fetchDataFileOrThrowException(space);
            getConfig().getDataset().setPathParams(Collections.singletonList(new Param("id", dataFile.getId())));
            // The path parameter is rebuilt from the file id resolved at run time, because the
            // dataset built in translateConfiguration only knew the configured id, which is empty
            // when the file is looked up by name.
            super.process(null); // Execute DELETE request
            checkDeleteDataFileResponse(); // Check response
            // FILE_ID is set after the delete succeeds, so it holds the id of the file that no
            // longer exists.
            context.set("FILE_ID", dataFile.getId());

            // The knowledge base entry is removed only after the data file delete returned 204, so
            // a failed delete leaves the knowledge base unchanged.
            if (hasKnowledgeBase) {
                deleteFileFromKnowledgeBase(knowledgeBase, dataFile, space);
            }
        }
    }

    /**
     * Upload and create data file then add it to a knowledge base
     *
     * @param space The target space where the file will be uploaded
     * @param localFile The path to the file to upload
     * @param fileName The name of the file to upload
     * @param knowledgeBase The target knowledge base (if any)
     * @return The data source associated with the knowledge base (if any)
     */
    private KnowledgeBaseDataSource uploadFileAndRegisterInKnowledgeBase(final Space space,
            final String localFile,
            final String fileName,
            final KnowledgeBase knowledgeBase) {
        String fileId = uploadAndCreateDataFile(space, localFile, fileName);
        if (knowledgeBase == null) {
            return null;
        }

        DataFile dataFile = fetchDataFile(fileId);
        return getOrCreateDataSourceAndAddFile(knowledgeBase, space, dataFile);
    }

    /**
     * Uploads the given list of files
     *
     * @param files the list of files to upload
     * @param space the qlik space
     * @param knowledgeBase the knowledge base
     * @return the data sources to index, if any
     */
    private Set<KnowledgeBaseDataSource> uploadFilesAndRegisterInKnowledgeBase(final List<File> files,
            final Space space,
            final KnowledgeBase knowledgeBase) {
        // A set is used because several files can land in the same data source, and each data
        // source is then indexed only once.
        Set<KnowledgeBaseDataSource> dataSourcesToIndex = new HashSet<>();
        for (File file : files) {
            // Hidden, unreadable and empty files are skipped without a message; a directory with
            // only such files uploads nothing and indexes nothing.
            if (file.isFile() && !file.isHidden() && file.canRead() && file.length() != 0) {
                // The shared configuration is rewritten per file because the upload, response
                // checks and error messages all read the local file and file name from it rather
                // than from parameters.
                configuration.setLocalFile(file.getAbsolutePath());
                configuration.setFileName(file.getName());
                // A ComponentException for one file is logged and the loop goes on, so in
                // multi-file mode a failing file never stops the others and is not reported as a
                // failure of the run.
                try {
                    KnowledgeBaseDataSource dataSource =
                            uploadFileAndRegisterInKnowledgeBase(space, file.getAbsolutePath(), file.getName(), knowledgeBase);
                    if (dataSource != null) {
                        dataSourcesToIndex.add(dataSource);
                    }
                } catch (ComponentException e) {
                    // Log and continue with the next file
                    log.warn("Failed to process file {}: {}", file.getAbsolutePath(), e.getMessage());
                }
            }
        }
        return dataSourcesToIndex;
    }

    /**
     * Uploads the file to a temporary location using Qlik's temp-content API, then creates a data file.
     *
     * @param space The target space where the file will be uploaded
     * @param localFile The path to the file to upload
     * @param fileName The name of the file to upload
     * @return the id of the newly created data file
     */
    private String uploadAndCreateDataFile(Space space, String localFile, String fileName) {
        Dataset dataset = super.getConfig().getDataset();

        // Adjusting dataset configuration on the fly for the upload request according to the localFile and fileName
        this.configuration.setLocalFile(localFile);
        this.configuration.setFileName(fileName);
        configureUploadDataset(dataset, this.configuration);

        // The dataset was just rebuilt for the temp-contents POST, so this call sends the local
        // file as a binary body with the filename query parameter.
        super.process(null); // Uploads the binary file to temp-contents
        checkTemporaryUploadResponse(); // Checks the response after the file upload

        // Retrieves the temp-content file ID to be used in future requests
        String tempContentId = getTempContentId();

        // After the upload, configure a new request to handle the data file (create or replace)
        updateUploadConfigToHandleDataFile(getConfig(), tempContentId, this.configuration.getFileName(), space);

        // The same dataset object now carries the create or replace request, so the upload
        // settings must have been consumed by the previous call before they are reset.
        super.process(null); // Handle the file creation/replacement
        checkHandleDataFileResponse(); // Checks the response after the data file handling

        // Get ID of created/replaced file from the server response
        String fileId = extractHandledDataFileId();

        // In multi-file mode this is overwritten per file, so FILE_ID ends up holding the id of
        // the last uploaded file.
        context.set("FILE_ID", fileId);
        return fileId;
    }

    /**
     * Triggers indexation of all the files of a knowledge base specified data source
     */
    private void indexDataSource(final KnowledgeBase kb, final String dataSourceId) {
        if (isDataSourceCurrentlyIndexingWithRetryLoop(kb, dataSourceId)) {
            throw new ComponentException(qlikI18n.errorDataSourceIsBeingIndexed(kb.getId(), dataSourceId));
        }

        // Perform the REST call to proceed with the indexation of the specified data source
        Response<JsonObject> jsonObjectResponse = this.restClient.indexAllDataSourceFiles(
                this.configuration.getDatastore().getHost(),
                kb.getId(),
                dataSourceId,
                this.configuration.getDatastore().getApiKey());

        switch (jsonObjectResponse.status()) {
        case 202:
            // Excellent: indexation started successfully
            return;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient permissions
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unexpected status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    /**
     * Performs all necessary API calls to add the file to the knowledge base
     */
    private KnowledgeBaseDataSource getOrCreateDataSourceAndAddFile(final KnowledgeBase knowledgeBase,
            final Space space,
            final DataFile dataFile) {
        Optional<KnowledgeBaseDataSource> dataSource = Optional.empty();

        if (this.isCreateOrUpdateAction()) {
            // For OVERWRITE an existing parent data source holding this file name on the space
            // connection is reused; for CREATE it is an error, since the file is already
            // registered.
            dataSource = knowledgeBase.getParentDataSource(dataFile.getName(), space.getConnectionId());
            if (OutputAction.CREATE.equals(this.configuration.getOutputAction()) && dataSource.isPresent()) {
                throw new ComponentException(this.qlikI18n.errorAlreadyExist(dataFile.getName()));
            }

            // Search for an eventual data source that has not reached its max capacity
            if (dataSource.isEmpty()) {
                // When no data source holds the file yet, the first one that does not contain this
                // name is reused before a new data source is created.
                dataSource = knowledgeBase.getFirstDataSourceWithoutTheFile(dataFile.getName(), space);
            }
        }

        if (dataSource.isEmpty()) {
            log.debug("Create data source for data file {}", dataFile.getName());
            // Creates new knowledge base data source in knowledge base
            KnowledgeBaseDataSource ds = this.createKnowledgeBaseDatasource(knowledgeBase, space);
            // Add file to knowledge base data source
            this.addFileToKnowledgeBaseDataSource(knowledgeBase, ds, dataFile);
            return ds;
        }
        log.debug("Data source for data file {} already exists", dataFile.getName());

        KnowledgeBaseDataSource existing = dataSource.get();
        // Add file to knowledge base data source
        if (!existing.containsFile(space.getConnectionId(), dataFile.getName())) {
            this.addFileToKnowledgeBaseDataSource(knowledgeBase, existing, dataFile);
        }
        return existing;
    }

    /**
     * Returns the data file id, depending on the context
     */
    private String extractHandledDataFileId() {
        String fileId;
        // With OVERWRITE and a specified id the PUT targets that id, so the configured id is
        // returned without parsing the response.
        if (OutputAction.OVERWRITE.equals(configuration.getOutputAction()) && configuration.isSpecifyId()) {
            fileId = configuration.getFileId();
        } else {
            try {
                // Extract the ID from the creation/update response
                String responseBody = getLastServerResponse().getBodyAsString();
                try (JsonReader jsonReader = Json.createReader(new StringReader(responseBody))) {
                    JsonObject json = jsonReader.readObject();
                    // A response body without "id" yields a null file id, which then reaches
                    // fetchDataFile when a knowledge base is configured.
                    fileId = json.getString("id", null);
                }
            } catch (HTTPClientException e) {
                throw new ComponentException("Can't retrieve the identifier of the created data file", e);
            }
        }
        return fileId;
    }

    /**
     * @return true if the required action is to create a new data file or update the content of a data file
     */
    private boolean isCreateOrUpdateAction() {
        return OutputAction.CREATE.equals(this.configuration.getOutputAction())
                || OutputAction.OVERWRITE.equals(this.configuration.getOutputAction());
    }

    /**
     * Checks the API response status code after the upload to the temp-contents endpoint
     */
    private void checkTemporaryUploadResponse() {
        try {
            HTTPClient.HTTPResponse<?> response = getLastServerResponse();
            // Example response when creating the temp content:
            // Code: 201 Created
            // Headers:
            // - Location: /api/v1/temp-contents/63205f0e642e63b72bcff904
            // Body: (empty)
            int statusCode = response.getStatus().getCode();
            switch (statusCode) {
            case 201:
                break;
            case 401:
                // Invalid API key
                throw new ComponentException(this.qlikI18n.failedAuthentication());
            default:
                // Unhandled status code
                throw new ComponentException(this
                        .getI18n()
                        .responseStatusIsNotOK(response.getStatus().getCodeWithReason() + ": " + response.getBodyAsString()));
            }

        } catch (HTTPClientException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Checks the API response status code after the data file handling
     */
    private void checkHandleDataFileResponse() {
        try {
            HTTPClient.HTTPResponse<?> response = getLastServerResponse();
            switch (response.getStatus().getCode()) {
            case 201:
                break;
            case 401:
                // Invalid API key
                throw new ComponentException(this.qlikI18n.failedAuthentication());
            case 403:
                // API key has insufficient rights
                throw new ComponentException(this.qlikI18n.insufficientPermissions());
            case 404:
                // File ID expected in that space was not found
                throw new ComponentException(this.qlikI18n.errorFileIdNotFound(this.configuration.getFileId()));
            case 409:
                // "Already exists" error
                throw new ComponentException(this.qlikI18n.errorAlreadyExist(this.configuration.getFileName()));
            case 413:
                // Exceed max quota
                throw new ComponentException(this.qlikI18n.errorExceedMaxQuota());
            case 423:
                // Locked error
                throw new ComponentException(this.qlikI18n.errorFileLocked());
            default:
                // Unhandled status code
                throw new ComponentException(this
                        .getI18n()
                        .responseStatusIsNotOK(response.getStatus().getCodeWithReason() + ": " + response.getBodyAsString()));
            }
        } catch (HTTPClientException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Checks the API response status code after the data file deletion
     */
    private void checkDeleteDataFileResponse() {
        try {
            HTTPClient.HTTPResponse<?> response = getLastServerResponse();
            int statusCode = response.getStatus().getCode();
            switch (statusCode) {
            case 204:
                break;
            case 401:
                // Invalid API key
                throw new ComponentException(this.qlikI18n.failedAuthentication());
            case 403:
                // API key has insufficient rights
                throw new ComponentException(this.qlikI18n.insufficientPermissions());
            case 404:
                // File ID expected in that space was not found
                throw new ComponentException(this.qlikI18n.errorFileIdNotFound(this.configuration.getFileId()));
            default:
                // Unhandled status code
                throw new ComponentException(this
                        .getI18n()
                        .responseStatusIsNotOK(response.getStatus().getCodeWithReason() + ": " + response.getBodyAsString()));
            }

        } catch (HTTPClientException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Retrieves the temp-content file ID to be used in future requests
     */
    private String getTempContentId() {
        // Retrieve the temp-content file ID from Location header
        HTTPClient.HTTPResponse<?> response = getLastServerResponse();
        if (response != null) {
            Map<String, String> responseHeaders = response.getHeaders();
            // The lookup uses the exact header name "Location", so it depends on how the client
            // map stores header name case.
            String location = responseHeaders.get("Location");
            if (location != null) {
                String[] parts = location.split("/");
                // The id is the last path segment of the Location header, so
                // "/api/v1/temp-contents/abc" yields "abc"; a header ending in a slash yields an
                // empty string, and a missing header yields null.
                return parts[parts.length - 1];
            }
        }

        return null;
    }

    @Override
    protected RequestConfig translateConfiguration(QlikOutputConfiguration configuration) {
        // The configuration is captured here because this runs from the parent constructor, before
        // the field would otherwise be set.
        this.configuration = configuration;
        RequestConfig config = new RequestConfig();

        // Build the datastore and dataset for the configuration
        Datastore datastore = buildDatastore(configuration.getDatastore());
        Dataset dataset = buildDataFileHandlingDataset(configuration);
        dataset.setDatastore(datastore);

        // Set up the configuration for the request
        config.setDieOnError(false);
        config.setHttpVersion(HttpVersion.HTTP_1_1);
        config.setDataset(dataset);

        return config;
    }

    private Datastore buildDatastore(QlikDatastore qlikDatastore) {
        Datastore datastore = new Datastore();
        datastore.setBase(qlikDatastore.getHost());

        // Set up the authentication with the API key
        Authentication authentication = new Authentication();
        authentication.setType(Authorization.AuthorizationType.APIKey);
        APIKey apiKey = new APIKey();
        apiKey.setDestination(Authorization.Destination.HEADERS);
        apiKey.setHeaderName("Authorization");
        // The key is sent as "Authorization: Bearer <key>".
        apiKey.setPrefix("Bearer");
        apiKey.setToken(qlikDatastore.getApiKey());

        authentication.setApiKey(apiKey);
        datastore.setAuthentication(authentication);

        return datastore;
    }

    private Dataset buildDataFileHandlingDataset(QlikOutputConfiguration configuration) {
        Dataset dataset = new Dataset();

        if (OutputAction.DELETE.equals(configuration.getOutputAction())) {
            configureDeleteDataFileDataset(dataset, configuration.getFileId());
        } else {
            // The upload dataset built here is rebuilt per file in uploadAndCreateDataFile, so
            // this one only matters for the initial request setup.
            configureUploadDataset(dataset, configuration);
        }

        return dataset;
    }

    private void configureDeleteDataFileDataset(Dataset dataset, String fileId) {
        dataset.setMethodType("DELETE");
        dataset.setResource("/api/v1/data-files/{id}");
        dataset.setHasPathParams(true);
        dataset.setPathParams(Collections.singletonList(new Param("id", fileId)));
    }

    public void validateConfiguration() {
        final OutputAction action = configuration.getOutputAction();
        final FileUploadMode mode = configuration.getFileUploadMode();

        // Common validation for CREATE and OVERWRITE actions
        if (action == OutputAction.CREATE || action == OutputAction.OVERWRITE) {
            if (mode == FileUploadMode.SINGLE_FILE) {
                if (StringUtils.isEmpty(configuration.getLocalFile())) {
                    throw new ComponentException(qlikI18n.errorFilePathMissing());
                }
            } else if (mode == FileUploadMode.MULTI_FILE) {
                if (StringUtils.isEmpty(configuration.getDirectoryPath())) {
                    throw new ComponentException(qlikI18n.errorFilePathMissing());
                }
            }
        }

        // OVERWRITE and DELETE specific validation
        if (mode == FileUploadMode.SINGLE_FILE && (action == OutputAction.OVERWRITE || action == OutputAction.DELETE)) {
            if (configuration.isSpecifyId()) {
                if (StringUtils.isEmpty(configuration.getFileId())) {
                    throw new ComponentException(qlikI18n.errorFileIdMissing());
                }
            } else {
                if (StringUtils.isEmpty(configuration.getFileName())) {
                    throw new ComponentException(qlikI18n.errorFileNameMissing());
                }
            }
        }

        // Validation for indexation retry settings
        if ((action == OutputAction.CREATE || action == OutputAction.OVERWRITE)
                && configuration.isIndexKnowledgeBaseFile()
                && !StringUtils.isEmpty(configuration.getKnowledgeBaseId())
                && configuration.getIndexationNumberOfRetries() > 0
                && configuration.getIndexationDelayBetweenRetriesInSeconds() < 0) {
            throw new ComponentException(qlikI18n.errorInvalidIndexationRetryDelay());
        }
    }

    private void configureUploadDataset(Dataset dataset, QlikOutputConfiguration configuration) {
        // Reset the dataset before provisioning it again
        resetDataSet(dataset);

        dataset.setMethodType("POST");
        dataset.setResource("/api/v1/temp-contents");

        // If a file is specified in the configuration, include it in the request body
        String localFile = configuration.getLocalFile();
        if (localFile != null && !localFile.isEmpty()) {
            dataset.setHasBody(true);
            RequestBody body = new RequestBody();
            body.setFilePath(localFile);
            body.setType(BodyFormat.BINARY);
            dataset.setBody(body);
        }

        dataset.setFormat(Format.RAW_TEXT);
        // Headers must be returned because the temp content id is read from the Location header.
        dataset.setReturnedContent(OutputContent.STATUS_HEADERS_BODY);
        dataset.setHasQueryParams(true);

        // If a file name is specified in the configuration, include it as a query parameter
        String fileName = configuration.getFileName();
        if (fileName != null && !fileName.isEmpty()) {
            dataset.setQueryParams(Collections.singletonList(new Param("filename", fileName)));
        }

        // Redirections are refused so the 201 and its Location header are seen directly instead of
        // being followed.
        dataset.setAcceptRedirections(false);
    }

    private void updateUploadConfigToHandleDataFile(RequestConfig uploadConfig,
            String tempContentId,
            String fileName,
            final Space space) {
        Dataset dataset = uploadConfig.getDataset();
        // Reset the dataset before provisioning it again
        resetDataSet(dataset);

        if (OutputAction.CREATE.equals(this.configuration.getOutputAction())) {
            // Create a new data file via tempContentFileId
            dataset.setMethodType("POST");
            dataset.setResource("/api/v1/data-files");
        } else if (OutputAction.OVERWRITE.equals(this.configuration.getOutputAction())) {
            // Find file ID for the specified file name in the required/default space, if id is not specified
            String fileId = configuration.isSpecifyId() ? configuration.getFileId() : findFileIdByName(fileName, space);
            // With OVERWRITE by name, a name not found in the space falls back to creating a new
            // file; with a specified id there is no fallback, and an unknown id surfaces as 404
            // from the PUT.
            if (fileId == null && !configuration.isSpecifyId()) {
                // Fallback to create if the file ID cannot be found
                dataset.setMethodType("POST");
                dataset.setResource("/api/v1/data-files");
            } else {
                // Replace the content of a data file via tempContentFileId and file Id
                dataset.setMethodType("PUT");
                dataset.setResource("/api/v1/data-files/{id}");
                dataset.setHasPathParams(true);
                dataset.setPathParams(Collections.singletonList(new Param("id", fileId)));
            }
        } else {
            throw new ComponentException("Unsupported action: " + this.configuration.getOutputAction());
        }

        // Configure the body to upload the file to create/replace the data file
        configureBodyForDataFileHandling(dataset, tempContentId, fileName, space);
    }

    private void configureBodyForDataFileHandling(Dataset dataset, String tempContentId, String fileName, final Space space) {
        // Configure the body to upload the file to create/replace the data file
        dataset.setHasBody(true);
        dataset.setBody(new RequestBody());
        dataset.getBody().setType(BodyFormat.FORM_DATA);

        // We need to include the connection id only if upload target space is different from default one
        String format = space.isDefaultSpace() ?
                String.format("{\"name\":\"%s\",\"tempContentFileId\":\"%s\"}", fileName, tempContentId) :
                String.format("{\"name\":\"%s\",\"tempContentFileId\":\"%s\",\"connectionId\":\"%s\"}", fileName, tempContentId,
                        space.getConnectionId());
        // The metadata travels as a single form-data part named "Json".
        dataset.getBody().setParams(Collections.singletonList(new Param("Json", format)));
        dataset.setFormat(Format.JSON);
        dataset.setReturnedContent(OutputContent.BODY_ONLY);
        dataset.setSelector(".");
    }

    /**
     * Finds a data file id associated to the specified file name in the specified space
     *
     * @param fileName the file name
     * @param space target space
     * @return the data file id
     */
    public String findFileIdByName(final String fileName, final Space space) {
        Response<JsonObject> response;
        if (space.isDefaultSpace()) {
            response = restClient.retrieveFileIdByNameInDefaultSpace(configuration.getDatastore().getHost(),
                    configuration.getDatastore().getApiKey(),
                    fileName, true);
        } else {
            response =
                    restClient.retrieveFileIdByNameAndConnectionId(configuration.getDatastore().getHost(),
                            configuration.getDatastore().getApiKey(),
                            fileName, space.getConnectionId(), true);
        }

        switch (response.status()) {
        case 200:
            // Handle success
            JsonArray dataArray = response.body().getJsonArray("data");
            // Several files can share a name; the first match is taken.
            if (dataArray.isEmpty()) {
                return null; // No file found with the given name
            } else {
                // Return the ID of the first matched file
                return dataArray.getJsonObject(0).getString("id");
            }
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        default:
            // Handle unexpected status
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(response.status() + ": " + response.error(String.class)));
        }
    }

    private DataFile fetchDataFileOrThrowException(final Space space) {
        String fileId;
        if (configuration.isSpecifyId()) {
            fileId = configuration.getFileId();
        } else {
            // Look up the file id from its name in the target space
            fileId = findFileIdByName(configuration.getFileName(), space);
            // Name lookup failing is an error for DELETE, unlike OVERWRITE, which falls back to
            // create.
            if (fileId == null) {
                if (space.isDefaultSpace()) {
                    throw new ComponentException(qlikI18n.errorFileNameNotFound(configuration.getFileName()));
                } else {
                    throw new ComponentException(qlikI18n.errorFileNameNotFoundInSpace(configuration.getFileName(), space.getId()));
                }
            }
        }
        return fetchDataFile(fileId);
    }

    private DataFile fetchDataFile(final String dataFileId) {
        Response<JsonObject> response =
                restClient.fetchDataFile(configuration.getDatastore().getHost(), dataFileId,
                        configuration.getDatastore().getApiKey());
        switch (response.status()) {
        case 200:
            JsonObject body = response.body();
            // These three fields must be present in a 200 body, otherwise getString throws.
            return new DataFile(body.getString("id"), body.getString("name"), body.getString("ownerId"));
        case 401:
            // Invalid API key
            throw new ComponentException(qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have the sufficient rights
            throw new ComponentException(qlikI18n.insufficientPermissions());
        case 404:
            // This could happen if we cannot retrieve the data file from its identifier
            throw new ComponentException(qlikI18n.errorFileIdNotFound(dataFileId));
        default:
            throw new ComponentException(getI18n()
                    .responseStatusIsNotOK(response.status() + ": " + response.error(String.class)));
        }
    }

    private KnowledgeBase fetchKnowledgeBase() {
        Response<InputStream> inputStreamResponse =
                restClient.fetchKnowledgeBase(configuration.getDatastore().getHost(), configuration.getKnowledgeBaseId(),
                        configuration.getDatastore().getApiKey());
        switch (inputStreamResponse.status()) {
        case 200:
            // The knowledge base is parsed with its data sources, which the registration and
            // deletion steps look up and update in memory.
            return jsonb.fromJson(inputStreamResponse.body(), KnowledgeBase.class);
        case 401:
            // Invalid API key
            throw new ComponentException(qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have the sufficient rights
            throw new ComponentException(qlikI18n.insufficientPermissions());
        case 404:
            // This could happen if we cannot retrieve the knowledge base from its identifier
            throw new ComponentException(qlikI18n.errorCantFetchKnowledgeBase(configuration.getKnowledgeBaseId()));
        default:
            throw new ComponentException(getI18n().responseStatusIsNotOK(
                    inputStreamResponse.status() + ": " + inputStreamResponse.error(String.class)));
        }
    }

    private KnowledgeBaseDataSource createKnowledgeBaseDatasource(final KnowledgeBase knowledgeBase, Space space) {
        KnowledgeBaseDataSource dataSource = new KnowledgeBaseDataSource();
        dataSource.setType(KNOWLEDGE_BASE_FILE_TYPE);
        dataSource.setSpaceId(space.getId());
        KnowledgeBaseDataSourceFileConfiguration fileConfiguration = new KnowledgeBaseDataSourceFileConfiguration();
        fileConfiguration.setConnectionId(space.getConnectionId());
        fileConfiguration.setFiles(new HashSet<>());
        dataSource.setFileConfig(fileConfiguration);

        // send the new data source
        Response<JsonObject> jsonObjectResponse = this.restClient.createDataSource(
                this.configuration.getDatastore().getHost(),
                knowledgeBase.getId(),
                this.configuration.getDatastore().getApiKey(),
                "application/json",
                jsonb.toJson(dataSource));

        switch (jsonObjectResponse.status()) {
        case 201:
            // record data source id and add the new data source to the knowledge base for subsequent files
            dataSource.setId(jsonObjectResponse.body().getString("id"));
            // The new data source is added to the in-memory knowledge base so later files in the
            // same run can find and reuse it without refetching.
            knowledgeBase.addDataSource(dataSource);
            return dataSource;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient rights
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unhandled required status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    private void addFileToKnowledgeBaseDataSource(final KnowledgeBase knowledgeBase,
            final KnowledgeBaseDataSource dataSource,
            final DataFile dataFile) {
        log.debug("Adding file {} to knowledge base data source {}", dataFile.getName(), dataSource.getId());
        // Files are referenced by data file name, not by id, so the knowledge base side depends on
        // names being unique per connection.
        dataSource.getFileConfig().getFiles().add(dataFile.getName());
        this.updateDataSource(knowledgeBase, dataSource);
    }

    /**
     * Triggers indexation of a knowledge base specified file
     */
    private void indexDataSourceFile(final KnowledgeBase kb, final String dataSourceId, final String file) {
        if (isDataSourceCurrentlyIndexingWithRetryLoop(kb, dataSourceId)) {
            throw new ComponentException(this.qlikI18n.errorDataSourceIsBeingIndexed(kb.getId(), dataSourceId));
        }

        // Perform the REST call to proceed with the indexation of the specified data source file
        Response<JsonObject> jsonObjectResponse = this.restClient.indexDataSourceFiles(
                this.configuration.getDatastore().getHost(),
                kb.getId(),
                dataSourceId,
                this.configuration.getDatastore().getApiKey(),
                "application/json",
                String.format("{\"files\":[\"%s\"]}", file));

        switch (jsonObjectResponse.status()) {
        case 202:
            // Excellent: indexation started successfully
            return;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient permissions
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unexpected status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    /**
     * Checks whether the knowledge base specified data source is being indexed or not.
     */
    private boolean isDataSourceCurrentlyIndexing(final KnowledgeBase kb, final String dataSourceId) {
        // Fetch the indexation history of the data source
        Response<JsonObject> jsonObjectResponse = this.restClient.fetchIndexationHistory(
                this.configuration.getDatastore().getHost(),
                kb.getId(),
                dataSourceId,
                this.configuration.getDatastore().getApiKey());

        switch (jsonObjectResponse.status()) {
        case 200:
            JsonArray jsonArray = jsonObjectResponse.body().getJsonArray("data");
            // Only the first history entry is inspected, so this relies on the most recent
            // indexation being listed first; status "progress" means it is still running.
            return !jsonArray.isEmpty() && jsonArray.getJsonObject(0).getString("status").equals("progress");
        // A 404 here means no history exists yet, so the data source is treated as idle.
        case 404:
            // We might land there if there is no indexation history for this data source yet
            // It means that this data source is currently not being indexed
            return false;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient permissions
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unexpected status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    /**
     * Checks with configured retries whether the knowledge base specified data source is being indexed or not.
     */
    private boolean isDataSourceCurrentlyIndexingWithRetryLoop(final KnowledgeBase kb, final String dataSourceId) {
        // The delay is read once per call; validateConfiguration only rejects a negative delay
        // when retries are above zero and indexing is enabled with a knowledge base.
        Duration retryDelay = Duration.ofSeconds(this.configuration.getIndexationDelayBetweenRetriesInSeconds());

        // Check if current data source is already being indexed
        if (!this.isDataSourceCurrentlyIndexing(kb, dataSourceId)) {
            return false;
        }

        // Data source is already being indexed
        // So we will check again a few time with a configured delay to see
        // whether indexation has stopped or not
        for (int index = 0; index < this.configuration.getIndexationNumberOfRetries(); index++) {
            // An interrupt is recorded and the loop continues, so after an interrupt the remaining
            // sleeps return at once and the checks run back to back.
            try {
                Thread.sleep(retryDelay.toMillis());
            } catch (InterruptedException e) {
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }

            // Check again if current data source is not now currently indexed or not
            if (!this.isDataSourceCurrentlyIndexing(kb, dataSourceId)) {
                return false;
            }
        }

        // Still being indexed after all retries
        return true;
    }

    private void deleteFileFromKnowledgeBase(final KnowledgeBase knowledgeBase, final DataFile dataFile, final Space space) {
        Optional<KnowledgeBaseDataSource> optionalDataSource =
                knowledgeBase.getParentDataSource(dataFile.getName(), space.getConnectionId());

        if (optionalDataSource.isEmpty()) {
            log.debug("No parent data source found for file: {} in knowledge base: {}",
                    dataFile.getName(), knowledgeBase.getId());
            return;
        }

        KnowledgeBaseDataSource dataSource = optionalDataSource.get();
        // The in-memory file set is changed first, so the update or delete below sends the data
        // source without this file.
        dataSource.dropFile(space.getConnectionId(), dataFile.getName());

        // If there is no remaining file attached, delete the data source, otherwise update it
        if (dataSource.getFileConfig().getFiles().isEmpty()) {
            this.deleteDataSource(knowledgeBase, dataSource);
        } else {
            this.updateDataSource(knowledgeBase, dataSource);
        }
    }

    /**
     * Updates knowledge base data source
     *
     * @param knowledgeBase owning knowledge base
     */
    private void updateDataSource(final KnowledgeBase knowledgeBase, final KnowledgeBaseDataSource dataSource) {
        // Perform the REST call to update the data source
        Response<JsonObject> jsonObjectResponse = this.restClient.updateDataSource(
                this.configuration.getDatastore().getHost(),
                knowledgeBase.getId(),
                dataSource.getId(),
                this.configuration.getDatastore().getApiKey(),
                "application/json",
                jsonb.toJson(dataSource));

        switch (jsonObjectResponse.status()) {
        case 200:
            // Update with success
            return;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient rights
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unhandled required status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    private void deleteDataSource(final KnowledgeBase knowledgeBase, final KnowledgeBaseDataSource dataSource) {
        // Perform the REST call to delete the data source
        Response<JsonObject> jsonObjectResponse =
                this.restClient.deleteDataSource(
                        this.configuration.getDatastore().getHost(),
                        knowledgeBase.getId(),
                        dataSource.getId(),
                        this.configuration.getDatastore().getApiKey());

        switch (jsonObjectResponse.status()) {
        case 204:
            // Deletion success: no response body
            return;
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient rights
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unhandled required status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    /**
     * Fetches the data file connection of the default space for the configured API key
     *
     * @return the default data file connection id
     */
    private String fetchDefaultDataFileConnectionId() {
        Response<JsonObject> jsonObjectResponse =
                this.restClient.fetchDataFileConnectionForDefaultSpace(
                        this.configuration.getDatastore().getHost(),
                        this.configuration.getDatastore().getApiKey());

        switch (jsonObjectResponse.status()) {
        case 200:
            // Expected status code received
            return jsonObjectResponse.body().getString("id");
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient rights
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unhandled required status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    private String fetchDataFileConnectionIdForSpace(final String spaceId) {
        Response<JsonObject> jsonObjectResponse =
                this.restClient.fetchDataFileConnectionForSpace(
                        this.configuration.getDatastore().getHost(),
                        spaceId,
                        this.configuration.getDatastore().getApiKey());

        switch (jsonObjectResponse.status()) {
        case 200:
            // Expected status code received
            JsonArray dataArray = jsonObjectResponse.body().getJsonArray("data");
            // A space with no data file connection is reported as unknown.
            if (dataArray.isEmpty()) {
                throw new ComponentException(this.qlikI18n.errorUnknownSpace(spaceId));
            }
            // Return the ID of the first matched connection for that space
            return dataArray.getJsonObject(0).getString("id");
        case 401:
            // Invalid API key
            throw new ComponentException(this.qlikI18n.failedAuthentication());
        case 403:
            // This could happen if the API key doesn't have sufficient rights
            throw new ComponentException(this.qlikI18n.insufficientPermissions());
        default:
            // Unhandled required status code
            throw new ComponentException(this
                    .getI18n()
                    .responseStatusIsNotOK(jsonObjectResponse.status() + ": " + jsonObjectResponse.error(String.class)));
        }
    }

    /**
     * Resolves the target space (configured one or default one) with its data file connection
     *
     * @return the target space
     */
    private Space getTargetSpace() {
        if (StringUtils.isEmpty(this.configuration.getSpaceId())) {
            String connectionId = this.fetchDefaultDataFileConnectionId();
            // The default space is represented with an empty id and the default flag set; callers
            // branch on the flag, not on the id.
            return new Space("", connectionId, true);
        } else {
            String connectionId = this.fetchDataFileConnectionIdForSpace(this.configuration.getSpaceId());
            return new Space(this.configuration.getSpaceId(), connectionId, false);
        }
    }

    /**
     * Resets the request attributes of the specified dataset
     *
     * @param dataset the dataset to reset
     */
    private void resetDataSet(final Dataset dataset) {
        dataset.setMethodType(null);
        dataset.setResource(null);
        dataset.setHasBody(false);
        dataset.setBody(null);
        dataset.setFormat(null);
        dataset.setReturnedContent(null);
        dataset.setHasPathParams(false);
        dataset.setPathParams(null);
        dataset.setHasQueryParams(false);
        dataset.setQueryParams(null);
    }
}
