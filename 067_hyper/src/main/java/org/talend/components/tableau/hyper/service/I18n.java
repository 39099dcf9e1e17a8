/*
 * Declares the localized messages used by the connector's services: error texts for exceptions, UI
 * validation and suggestion texts, and log lines for authentication, upload, publishing and the
 * local Hyper process. With @Internationalized the component framework supplies the
 * implementation, resolving each method to a localized template and filling in its parameters in
 * declared order. The interface extends Serializable because the serializable services keep it in
 * an injected field.
 */
package org.talend.components.tableau.hyper.service;

import java.io.Serializable;

import org.talend.components.tableau.hyper.datastore.TableauDatastore;
import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n extends Serializable {

    String errGetDataSourceIsNotHyper();

    String errGetDataSourceContainsNotOneExtract();

    String errGetDataSourceCantDownload(String datasourceName, String projectName);

    String errTRestSCantExtractErrorMessage();

    String errUnexpected();

    String errCantWriteToFile();

    /**
     * Receives a Hyper type tag name; both record converters raise it when a column's type, or its
     * pair of types, has no conversion.
     */
    String errUnsupportedType(String typeName);

    String errCantCreateProject(String projectName, String reason);

    /**
     * Returned as the KO health-check message and thrown by both suggestion actions when the
     * configured credentials are blank.
     */
    String uiValidateKOMessage();

    String uiValidateOKMessage();

    /**
     * Used when the credentials are filled in but the REST credential check rejects them.
     */
    String uiValidateKOConnection();

    /**
     * Thrown by the data source suggestion when no project name is given.
     */
    String uiSuggestionProjectNotSpecified();

    /**
     * Thrown when the datastore has no authentication method or one other than BASIC and TOKEN.
     */
    String uiSuggestionUnsupportedAuth();

    String restErrCantFindSpecifiedProject();

    String errCantFindDatasource(String datasourceName, String projectName);

    String errCantHandleMultipleDatasource(String datasourceName, String projectName);

    String errCantAppendRecordsToDatasource(Integer recordCount, String datasourceName);

    String errCantAppendRecordsToDatasourceDetails(Integer recordCount, String datasourceName, String details);

    String systemPostConstructor(String componentName);

    String systemPreDestroy(String componentName);

    String warnOutputEmpty(String datasourceName);

    String infoCreateTmpHyperFile(String fileName, String path);

    String infoBeforeSendTmpHyperFile(String fileName, String path);

    String infoUploadedHyperFile(String fileName, String path);

    /**
     * The boolean reports whether the delete succeeded, so one message covers both outcomes.
     */
    String systemFileDeleted(String path, boolean deleted);

    String systemStartToInsertHyper(Integer recordCount, String datasourceName, String fileName);

    String errorCantFindColumn(String columnName);

    String systemFinishToInsertHyper(final int recordCount, final String datasourceName, final String fileName);

    String errorReSignIn();

    String errorReSignOut(int statusCode);

    String systemSignOutOk();

    /**
     * Takes the server, site, method and user name only, so the success and failure log lines
     * carry no password or token secret.
     */
    String systemAuthOk(final String serverUrl, final String siteName, final TableauDatastore.AuthMethod authMethod,
                        final String userName);

    String systemAuthNok(final String serverUrl, final String siteName, final TableauDatastore.AuthMethod authMethod,
                         final String userName);

    String errorUnsupportedAuthentication();

    String errorEncoderDoesntSupportValues(String typeName);

    String errorSpecifyFilename();

    String errorCantReadFile(final String filePath);

    String infoProjectCreated(final String projectName, final String projectId);

    String errorDatasourceNotExist(final String datasourceName, final String projectName);

    String systemBeforeDownloadDatasource(final String datasourceName);

    String systemPathToLocalFile(final String path);

    String infoInitFileUploadedOk(final String fileName, final String uploadSessionId);

    String errorInitFileUploadedNOk(final String fileName, final String uploadSessionId, final String errorMessage);

    String errorAppendPartUploadedNOk(final String fileName, final String uploadSessionId, final String partName,
                                      final int partNumber, final long partSize, final String errorMessage);

    String infoAppendPartUploadedOk(final String fileName, final String uploadSessionId, final String partName,
                                    final int partNumber, final long partSize, final String partId, final int partCount);

    String infoAppendPartsOk(final String fileName, final String uploadSessionId);

    String systemFinishUploadPartsOk(final String fileName, final String uploadSessionId,
                                     final String datasourceName, final String projectName);

    String errorFinishUploadPartsNok(final int statusCode, final String fileName, final String uploadSessionId,
                                     final String datasourceName, final String errorMessage);

    String systemPublishingHyperFile(final String fileName, final String datasourceName, final boolean overwrite,
                                     final boolean append);

    String infoPublishedDatasource(final int recordCount, final String datasourceName, final String projectName,
                                   final String serverUrl, final String siteName, final String datasourceId);

    String errorPublishedDatasource(final String datasourceName, final int statusCode, final String errorMessage);

    String systemHyperStarted(final int port);

    String systemFoundHyperLibrary(final String path);

    String errorHyperCanFind(final String path);

    String errorHyperCanResolveHyperFile(final String path);

    String errorHyperCanResolveDestinationDir(final String path);

    String systemMakeFileExecutable(final String path);

    /**
     * Thrown by the record-to-Hyper conversion when a field reads as null but its target column is
     * not nullable.
     */
    String errorCantSetNullInNonNullableColumn(final String columnName);

    String errorCantCreateDirectory(final String path);

    String errorCantFindTmpDir(final String path);

    String errorCantUnPackArchive(final String archivePath, final String destinationPath);

    String systemEntryNameInArchive(final String entryName);

    /**
     * Logged by schema discovery when the downloaded file cannot be deleted; the error does not
     * stop the action.
     */
    String systemFileCantDelete(final String path);

    String systemHyperdAlreadyUnPacked(final String path);

    String systemHyperdExtracting(final String path);

    String systemFileHasZeroSize(final String path);
}
