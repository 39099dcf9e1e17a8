/*
 * Declares the localized error messages for the SAP OData service code; with the
 * @Internationalized marker, the component framework supplies the implementation of each method.
 */
package org.talend.components.sap.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n extends Serializable {

    String errorRootUrlIsBlank();

    String errorCatalogServicePathIsBlank();

    String errorReadingApiGroups();

    String errorSearchingApiGroups();

    String errorReadingV2Services();

    String errorSearchingV2Services();

    String errorEdmEntityContainerIsNull();

    String errorGroupIdIsBlank();

    /**
     * The message takes the group identifier as an argument so it can name the missing group.
     */
    String errorApiGroupDoesNotExist(String groupId);

    String errorFetchingCsrfToken();

    String errorMissingCookies();

    String errorMissingCsrfToken();

}
