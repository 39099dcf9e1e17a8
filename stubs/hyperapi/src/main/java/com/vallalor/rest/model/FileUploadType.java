// Stand-in for the BI server REST model type FileUploadType (a JSON-B bean): only the members the connector reads or sets.
package com.vallalor.rest.model;

import java.math.BigInteger;

public class FileUploadType {

    private String uploadSessionId;

    private BigInteger fileSize;

    public String getUploadSessionId() {
        return uploadSessionId;
    }

    public void setUploadSessionId(final String uploadSessionId) {
        this.uploadSessionId = uploadSessionId;
    }

    public BigInteger getFileSize() {
        return fileSize;
    }

    public void setFileSize(final BigInteger fileSize) {
        this.fileSize = fileSize;
    }
}
