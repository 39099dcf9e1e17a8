/*
 * Maps the command-level status text of a SOAP response to a constant, or to null when the text
 * matches no constant.
 */
package org.talend.components.salesforce.marketing.service.soap.data;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum CommandLevelStatus {
    OK("OK"),
    MORE_DATA_AVAILABLE("MoreDataAvailable"),
    HAS_ERROR("Has Error"),
    ERROR("Error"),
    UNSUPPORTED_ASYNC_OPERATION("UnsupportedAsyncOperation"),
    ;

    private final String status;

    /**
     * Match is exact and case-sensitive on the text, so "Has Error" gives HAS_ERROR while
     * "HasError" or a null status gives null.
     */
    public static CommandLevelStatus evaluate(final String status) {
        return Stream.of(values())
                .filter(it -> it.status.equals(status))
                .findAny()
                .orElse(null);
    }
}
