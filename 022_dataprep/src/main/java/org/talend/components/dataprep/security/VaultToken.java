/*
 * Turns a vault login JSON reply into a token holding the client token, the tenant id and an
 * absolute expiry in epoch seconds, which Token.isValid checks.
 */
package org.talend.components.dataprep.security;

import static lombok.AccessLevel.PRIVATE;

import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

/**
 * Wraps vault token informations.
 */
@Slf4j
@FieldDefaults(level = PRIVATE, makeFinal = true)
@Getter
public class VaultToken extends Token {

    String clientToken;

    String tenant;

    private VaultToken(final long expiration, final String clientToken, final String tenant) {
        super(expiration);
        this.clientToken = clientToken;
        this.tenant = tenant;
    }

    public static VaultToken build(final JsonObject vaultJson) {
        JsonObject auth = vaultJson.getJsonObject("auth");
        // A reply without an auth object yields null rather than a token.
        if (auth == null) {
            return null;
        }
        String clientToken = auth.getString("client_token");
        String tenantId = auth.getJsonObject("metadata").getString("tenant_id");
        long leaseDuration = auth.getInt("lease_duration"); // seconds
        log.debug("Vault token lease duration: {} seconds", leaseDuration);
        // The lease is relative, so it is added to now: at 1000 s with a lease of 3600, expiry is
        // 4600, which isValid treats as expired from 4590 because of its 10 second margin.
        long expiration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + leaseDuration;
        return new VaultToken(expiration, clientToken, tenantId);
    }

}
