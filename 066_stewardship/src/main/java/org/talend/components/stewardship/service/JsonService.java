/*
 * Injectable service that converts objects to and from JSON text. All instances share one static
 * Jackson ObjectMapper. Jackson's checked JsonProcessingException is wrapped in the SDK's
 * unchecked ComponentException, so callers need no try block.
 */
package org.talend.components.stewardship.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class JsonService extends BaseService {

    private static final ObjectMapper MAPPER;

    static {
        MAPPER = new ObjectMapper();
    }

    public String toJson(final Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Malformed JSON, or JSON that does not map onto type, surfaces as ComponentException with the
     * Jackson error as its cause.
     */
    public <T> T fromJson(final String json, final Class<T> type) {
        try {
            return (T) MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new ComponentException(e);
        }
    }

}
