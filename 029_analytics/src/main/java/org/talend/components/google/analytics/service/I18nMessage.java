/*
 * Declares the localized messages the services use. The component framework implements the
 * interface, mapping each method to a message resource and inserting any String argument,
 * typically an exception message, into the text.
 */
package org.talend.components.google.analytics.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String credentialsRequired();

    String successConnection();

    String errorConnection(String message);

    String errorListColumns(String message);

    String errorListAccountSummaries(String message);

    String errorCreatingCredentials(String message);

    String errorInitializingHttpTransport(String message);

    String errorExecutingGetRequest(String message);

    String errorInvalidReportsResponse();

    String errorParsingJsonConfiguration(String message);

}
