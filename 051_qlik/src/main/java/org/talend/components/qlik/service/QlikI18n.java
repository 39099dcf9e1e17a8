/*
 * Declares the localized messages that the Qlik services show: connection-test results for the
 * datastore, and errors about files, spaces, permissions, knowledge bases and indexing. The
 * @Internationalized annotation lets the component framework supply the implementation, and each
 * method's arguments are filled into its message.
 */
package org.talend.components.qlik.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface QlikI18n {

    /* Datastore properties */
    String errorApiKeyIsRequired();

    /**
     * errorMessage is either the server's error body or an exception message, as UIActionService
     * passes it.
     */
    String failedConnection(String errorMessage);

    String failedAuthentication();

    String successConnection();

    /* Error messages */
    String errorFileIdMissing();

    String errorFileNameMissing();

    String errorFilePathMissing();

    String errorAlreadyExist(String fileName);

    String errorExceedMaxQuota();

    String errorFileLocked();

    String errorFileIdNotFound(String fileId);

    String errorFileNameNotFound(String fileName);

    String errorFileNameNotFoundInSpace(String fileName, String spaceId);

    String errorUnknownSpace(String spaceId);

    String insufficientPermissions();

    String errorNotADirectory(String path);

    String errorCantFetchKnowledgeBase(String knowledgeBaseId);

    String errorDataSourceIsBeingIndexed(String knowledgeBaseId, String dataSourceId);

    String errorInvalidIndexationRetryDelay();
}
