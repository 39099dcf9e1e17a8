/*
 * Declares the localized messages used in exceptions and log lines; each method returns message
 * text built from the path it is given, and the two input-stream messages also take a detail
 * string.
 */
package org.talend.components.qvd.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n extends Serializable {

    String fileAlreadyExists(String filePath);

    String cantInitWriter(String filePath);

    String cantOpenOutputStream(String filePath);

    String cantCloseOutputStream(String filePath);

    String cantWriteRecords(String filePath);

    String cantCloseWriter(String filePath);

    String infoCreateDirectory(String path);

    String failedToCreateDirectory(String path);

    String cantDeleteFile(String path);

    String cantReadFile(String path);

    String cantOpenInputStream(String filePath, String detail);

    String cantCloseInputStream(String filePath, String detail);

}
