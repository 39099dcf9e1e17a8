/*
 * Declares the localized messages of the Bigtable components. The framework's internationalization
 * support supplies the implementation, and each String parameter carries an error detail that is
 * inserted into the message text.
 */
package org.talend.components.bigtable.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessages extends Serializable {

    String healthCheckOk();

    String healthCheckFailed();

    String failedToRetrieveRecord(String message);

    String couldNotInitOutput(String message);

    String errorMultipleMutationsPerCell();

    String errorParsingJsonSubRecord(String message);

    String couldNotCreateTableAdminClient(String message);

    String couldNotCreateDataClient(String message);

    String couldNotCreateCredentialsProvider();
}
