// Stand-in for the maker's ErrorCode: a code with an HTTP status.
package org.talend.daikon.exception.error;

public interface ErrorCode {

    String getCode();

    int getHttpStatus();
}
