/*
 * Collects the fixed strings used by the Qlik cloud code: REST resource paths, HTTP header names,
 * the bearer prefix, JSON keys and JSON request body templates. The Lombok-generated private
 * no-argument constructor prevents instances, so every member is read statically.
 */
package org.talend.components.qlik.common;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class QlikCloudConstants {

    public static final String FILE_ID = "FILE_ID";

    public static final String ID = "id";

    public static final String DATA = "data";

    public static final String JSON_PARAM = "Json";

    public static final String JSON_MEDIA_TYPE = "application/json";

    /**
     * The two %s slots are filled in order with the file name and the temporary content file id.
     */
    public static final String TEMPLATE_JSON_BODY_DATA_FILE_UPDATE = "{\"name\":\"%s\",\"tempContentFileId\":\"%s\"}";

    /**
     * Same body as the template above, with a third slot for the connection id.
     */
    public static final String TEMPLATE_JSON_BODY_DATA_FILE_UPDATE_WITH_CONNECTION_ID = "{\"name\":\"%s\",\"tempContentFileId\":\"%s\",\"connectionId\":\"%s\"}";

    /**
     * The single slot produces a files array holding exactly one id.
     */
    public static final String TEMPLATE_JSON_BODY_INDEX_DATA_SOURCE = "{\"files\":[\"%s\"]}";

    public static final String FILE_NAME_HEADER = "filename";

    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Has no trailing space, so code that builds the header value must add the separator itself.
     */
    public static final String BEARER_PREFIX = "Bearer";

    public static final String LOCATION_HEADER = "Location";

    public static final String API_RESOURCE_DATA_FILES = "/api/v1/data-files";

    public static final String API_RESOURCE_TEMP_CONTENTS = "/api/v1/temp-contents";

    public static final String API_RESOURCE_SPACES = "/api/v1/spaces";

    public static final String API_RESOURCE_KNOWLEDGE_BASES = "/api/v1/knowledgebases";

    public static final String API_RESOURCE_DATA_CONNECTIONS = "/api/v1/data-connections";

}
