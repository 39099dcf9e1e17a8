/*
 * Declares the localized messages of the Google Analytics 4 UI actions; as an @Internationalized
 * interface, the component SDK supplies its implementation from message bundles, and each message
 * taking a String argument embeds an underlying error text.
 */
package org.talend.components.google.analytics4.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String credentialsRequired();

    String successConnection();

    String errorConnection(String message);

    String errorListProperties(String message);

    String errorCreatingCredentials(String message);

    String errorInitializingHttpTransport(String message);
}
