/*
 * Declares the localized message lookups used by the Pinecone services. Each method returns a text
 * built from its arguments, and that text becomes the message of thrown exceptions or health check
 * results. The framework supplies the implementation because of the @Internationalized annotation.
 */
package org.talend.components.pinecone.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;
import org.talend.sdk.component.api.record.Schema;

/**
 * Pinecone component internationalization interface.
 */
@Internationalized
public interface PineconeI18n extends Serializable {

    /**
     * Used by the upsert check when the record has fewer than two columns, before any column is
     * looked up by name.
     */
    public String errorAtLeastTwoColumnsAreRequired(final String firstColumn, final String secondColumn);

    /**
     * Used by the query check only when neither the id nor the vector column exists.
     */
    public String errorAtLeastOneColumnAreRequired(final String firstColumn, final String secondColumn);

    public String errorColumnIsRequired(final String column);

    public String errorColumnShouldNotBeNull(final String column);

    public String errorCantBuildRequestBody();

    public String errorIndexEndpointIsRequired();

    public String errorApiKeyIsRequired();

    public String errorInputRowIsRequired();

    /**
     * Despite the warn prefix, PineconeConfigService throws this text as a user error for an
     * unsupported id type.
     */
    public String warnUnsupportedIdType(final String idColumnName, final Schema.Type idType);

    public String successConnection();

    public String failedConnection(final String error);

    public String errorResponse(final String url, final double statusCode, final String responseBody);

    public String errorResponsePlain(final String url, final String responseBody);

    public String errorCantReadResponseBody(final String url);

    public String errorFilterCantBeParsed(String filter);

}
