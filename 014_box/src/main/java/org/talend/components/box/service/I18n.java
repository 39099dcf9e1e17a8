/*
 * Declares the messages of the Box components; the framework resolves each method to a localized
 * text and fills in its arguments.
 */
package org.talend.components.box.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String errorCopyFileNotExists(String path);

    String errorSpecifyBoxPath();

    String errRequestedFolderNotExist(String path);

    String errRequestedFileNotExist(String path);

    String infoDownloadingFileProgress(String name, long numBytes, long totalBytes);

    String errCantReadData(String message);

    String errorSpecifyLocalPath();

    String errInvalidFolderName(String name);

    String validationFolderName(String path);
}
