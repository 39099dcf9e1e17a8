/*
 * Turns a failed HTTP response into the ComponentException raised when die-on-error applies. A
 * JSON body is parsed into records using the request configuration, and the first record is used
 * when it has both "code" and "message". Otherwise a generic status message is used. Any other
 * body is embedded as plain text.
 */
package org.talend.components.pinecone.service.response;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.talend.components.common.httpclient.api.HTTPClient.HTTPResponse;
import org.talend.components.common.httpclient.api.HTTPClientException;
import org.talend.components.http.configuration.RequestConfig;
import org.talend.components.http.service.I18n;
import org.talend.components.http.service.RecordBuilderService;
import org.talend.components.pinecone.service.PineconeI18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class PineconeErrorResponseService extends BaseService {

    @Service
    private PineconeI18n pineI18n;

    @Service
    private RecordBuilderService recordBuilder;


    /**
     * The returned function picks its message in this order: a JSON error with code and message,
     * then a generic status message for other JSON, then the raw text body. If the text body
     * cannot be read, an exception is thrown instead of returned.
     */
    public BiFunction<HTTPResponse, I18n, ComponentException> getComponentExceptionOnDieOnError(final RequestConfig config) {
        return (response, i18n) -> {
            final String code = response.getStatus().getCodeWithReason();
            if(hasJSONContentType(response)) {
                final Iterator<Record> errors = recordBuilder.buildFixedRecord(response, config);
                if (errors.hasNext()) {
                    final Record errorRecord = errors.next();
                    if (checkJSONRequiredColumns(errorRecord)) {
                        // The error code is read as a double from the parsed record.
                        return new ComponentException(pineI18n.errorResponse(code, errorRecord.getDouble("code"), errorRecord.getString("message")));
                    }
                }
                return new ComponentException(i18n.responseStatusIsNotOK(code));
            } else {
                // plain text
                try {
                    return new ComponentException(pineI18n.errorResponsePlain(code, response.getBodyAsString()));
                } catch (HTTPClientException e) {
                    throw new ComponentException(pineI18n.errorCantReadResponseBody(code));
                }
            }
        };
    }

    /**
     * The header name is matched case-insensitively and the value by case-insensitive prefix, so
     * "application/json; charset=utf-8" counts. A null or empty header map returns false.
     */
    private static boolean hasJSONContentType(final HTTPResponse response) {
        final Map<String, String> headers = response.getHeaders();
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        final String contentType = headers.entrySet().stream()
                .filter(e -> "Content-Type".equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .findAny().orElse(null);
        return contentType != null &&
                contentType.regionMatches(true, 0, "application/json", 0, "application/json".length());
    }

    private static boolean checkJSONRequiredColumns(final Record errorRecord) {
        final Map<String, Schema.Entry> availableColumns = errorRecord.getSchema().getEntryMap();
        return availableColumns.containsKey("code") && availableColumns.containsKey("message");
    }
}
