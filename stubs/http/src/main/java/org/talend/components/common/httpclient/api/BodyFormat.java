// Stand-in for the maker's HTTP client library: the formats a request body can have.
package org.talend.components.common.httpclient.api;

public enum BodyFormat {
    JSON,
    /** The bytes of the file RequestBody.filePath names. */
    BINARY,
    /** multipart/form-data: one text part per RequestBody.params entry. */
    FORM_DATA
}
