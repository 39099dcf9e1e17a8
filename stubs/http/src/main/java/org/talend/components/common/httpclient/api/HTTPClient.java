// Stand-in for the maker's HTTP client library: the answer of a call (status, headers, body). The calls themselves are
// made by the HTTP connector's HTTPClientService.
package org.talend.components.common.httpclient.api;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public interface HTTPClient {

    @Getter
    @AllArgsConstructor
    class HTTPResponse<T> {

        private final Status status;

        /** One value per header name (the first one the server sent). */
        private final Map<String, String> headers;

        private final T body;

        public boolean isSuccess() {
            return status.getCode() >= 200 && status.getCode() < 300;
        }

        public String getBodyAsString() throws HTTPClientException {
            if (body == null || body instanceof String) {
                return (String) body;
            }
            if (body instanceof byte[]) {
                return new String((byte[]) body, StandardCharsets.UTF_8);
            }
            throw new HTTPClientException("The body is no text: " + body.getClass().getName(), null);
        }
    }

    @Getter
    @AllArgsConstructor
    class Status {

        private final int code;

        private final String reason;

        public String getCodeWithReason() {
            return reason == null || reason.isEmpty() ? String.valueOf(code) : code + " " + reason;
        }
    }
}
