/*
 * Declares the two localized messages for the connection check, one success and one that embeds
 * the error text.
 */
package org.talend.components.cyberark.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface MessageService {

    String testConnectionFoundServiceRunningOK();

    String testConnectionNotFoundServiceRunning(String errorMessage);

}
