/*
 * An access token with its absolute expiry; isExpired checks that expiry against the current
 * clock.
 */
package org.talend.components.salesforce.marketing.service.data;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Token {

    private final String accessToken;

    private final String tokenType;

    private final Instant expiresAt;

    public boolean isExpired() {
        // A token counts as expired at the exact instant too, because "not before" means equal or
        // after.
        return !Instant.now().isBefore(expiresAt);
    }
}
