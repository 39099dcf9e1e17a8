/*
 * Declares the localized messages for connection checks and empty-body errors.
 */
package org.talend.components.sqs.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String connectionOK();

    String connectionKO(String reason);

    String emptyBodyError();
}
