package org.talend.components.salesforce.marketing.service.data;

import javax.json.bind.annotation.JsonbProperty;

import lombok.Data;

/**
 * The token endpoint's answer; the token lives expiresIn seconds.
 */
@Data
public class OAuthResponse {

    @JsonbProperty("access_token")
    private String accessToken;

    @JsonbProperty("token_type")
    private String tokenType;

    /**
     * A primitive, so a missing expires_in reads as 0 seconds.
     */
    @JsonbProperty("expires_in")
    private long expiresIn;
}
