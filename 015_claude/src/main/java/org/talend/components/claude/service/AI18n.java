/*
 * Localized message keys for model-fetch failures, JSON validation of the custom body, and
 * health-check results.
 */
package org.talend.components.claude.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface AI18n extends Serializable {

    String cantFetchModels(String endpoint, String reason);

    String customJsonIsNotValid();

    String jsonValueIsEmpty();

    // --- healthcheck ---

    String healthCheckOk();

    String healthCheckError(String reason);

    /**
     * Used when the server answers with a status code; the reason text goes with it.
     */
    String healthCheckErrorStatus(int status, String reason);

}
