/*
 * Client id and secret for the token endpoint, serialized under snake_case JSON names; the chained
 * setters return the payload itself.
 */
package org.talend.components.salesforce.marketing.service.data;

import javax.json.bind.annotation.JsonbProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The JSON body of a client-credentials token request.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AuthPayload {

    /**
     * Defaults to client_credentials, so callers set only the id and the secret.
     */
    @JsonbProperty("grant_type")
    private String grantType = "client_credentials";

    @JsonbProperty("client_id")
    private String clientId;

    @JsonbProperty("client_secret")
    private String clientSecret;
}
