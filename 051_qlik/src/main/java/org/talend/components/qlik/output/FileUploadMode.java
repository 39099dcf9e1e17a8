/*
 * Two upload modes: a single file or multiple files.
 */
package org.talend.components.qlik.output;

public enum FileUploadMode {
    SINGLE_FILE,
    MULTI_FILE
}
