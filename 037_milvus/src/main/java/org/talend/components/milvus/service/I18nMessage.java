/*
 * Declares localized texts that the component framework supplies for each method. MilvusService's
 * health check uses healthCheckOk or one of four failure texts, passing the exception message as
 * the argument.
 */
package org.talend.components.milvus.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String vectorsContainsNullError();

    String dataSyntaxError(final String message);

    String nullPK();

    String healthCheckOk();

    String healthCheckFailedEndpointUnknown(final String message);

    String healthCheckFailedEndpointUnavailable(final String message);

    String healthCheckFailedCredentials(final String message);

    String healthCheckFailed(final String message);
}
