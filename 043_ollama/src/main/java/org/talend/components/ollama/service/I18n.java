/*
 * Declares the localized user-facing messages the Ollama service returns or logs for connection
 * checks, model lookup failures and timeout validation.
 */
package org.talend.components.ollama.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n extends Serializable {

    String connectSuccess();

    String canNotFindModel();

    String modelIsNotExist(String modelName);

    String hostIsNotInvalid(String host);

    String timeoutMoreZero(String timeout);
}
