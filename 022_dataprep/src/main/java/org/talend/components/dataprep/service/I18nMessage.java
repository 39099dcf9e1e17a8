/*
 * Declares the component's user-facing texts as methods; the interface is marked
 * internationalized, so the component framework supplies the implementation, resolving each method
 * to a localized message and inserting the method's arguments into it.
 */
package org.talend.components.dataprep.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

/**
 * Defines all the message of the component to translate.
 */
@Internationalized
public interface I18nMessage extends Serializable {

    String successConnection();

    String failedConnection(final String reason);

    String loginError(final String reason);

    String vaultLoginError(final String reason);

    String vaultDecryptError(final String reason);

    String authorizationError();

    /**
     * Takes three values so the message can say which user, tenant and endpoint the lookup failed
     * against.
     */
    String cannotFindUser(final String user, final String tenant, final String endpoint);

    String cannotFindPreparation(final String preparationId, final String endpoint);

    String cannotFindIdentifiers(final String endpoint);

    String cannotFindVersions(final String preparationId, final String endpoint);

    String cannotLoadPreparation(final String preparationId);

    String cannotRetrieveContent(final int statusCode, final String preparationId);

    String errorNotSupportedAuth(final String authType);

    String errorCantRetrieveTenantId(final String url);

    String infoRequestNewToken(final String url);

    String errorVaultResponse();

    String errorParseJWT();

    String errorNoPreparationWasFound(final String preparationId);

    /**
     * Receives the preparation id, the requested version and the endpoint so all three can appear
     * in the text.
     */
    String errorNoVersionWasFound(final String preparationId, final String version, final String endpoint);

    String canceledFunction();

}
