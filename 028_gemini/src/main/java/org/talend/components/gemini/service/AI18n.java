/*
 * Texts for the model-listing and health-check messages, which take the endpoint, reason or status
 * passed to them.
 */
package org.talend.components.gemini.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface AI18n extends Serializable {

    String cantFetchModels(String endpoint, String reason);

    String healthCheckOk();

    String healthCheckError(String reason);

    String healthCheckErrorStatus(int status, String reason);

}
