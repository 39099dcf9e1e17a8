/*
 * Declares the localized messages for connection, campaign, participant and schema errors and for
 * the health check result; methods taking a parameter put that value into their message.
 */
package org.talend.components.datastewardship.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18nMessage {

    String errorEmptyURL();

    String errorEmptyUserName();

    String errorEmptyPassword();

    String successConnection();

    String failedConnection(String errorMessage);

    String hostNotValidated(String url);

    String errorFetchCampaignInfo(String errorMessage);

    String errorGuessSchema(String exceptionMessage);

    String errorListCampaigns();

    String errorFetchParticipants(String errorMessage);

    String errorMissingState();
}
