/*
 * Keys for localized messages; connectionOk supplies the health check's success text.
 */
package org.talend.components.samba.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {
    String couldNotConnectToServer();

    String connectionOk();

    String missingConnection();
}
