// Stand-in for the maker's CommonErrorCodes (the codes called here).
package org.talend.daikon.exception.error;

public enum CommonErrorCodes implements ErrorCode {
    UNEXPECTED_EXCEPTION(500);

    private final int httpStatus;

    CommonErrorCodes(final int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public int getHttpStatus() {
        return httpStatus;
    }
}
