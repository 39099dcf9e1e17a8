/*
 * Message bundle. The Internationalized annotation lets the component framework supply the
 * implementation, and each method returns its localized text with the arguments filled in,
 * covering errors, a warning and health-check results.
 */
package org.talend.components.salesforce.marketing.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String errCantAuth(String error);

    String errUsernameIsEmpty();

    String errPasswordIsEmpty();

    String warnCantDescribeObject(String objectType);

    String errObjectTypeNotExist(String objectType);

    String cantCovertToJson(String className);

    String errOperationFailed(String operation, String status);

    String errElementNotExist(String element, String objectType);

    String errCantConvert(String value, String type);

    String healthCheckOk(String version);

    String healthCheckFailed(String error);
}
