/*
 * Holds the three token managers, assembled through a builder, so Dataprep calls share one set of
 * lazily refreshed, serializable tokens.
 */
package org.talend.components.dataprep.security;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Encapsulates all tokens used by Dataprep calls.
 */
@Builder
@AllArgsConstructor
@Getter
public class TokenContext implements Serializable {

    private final TokenManager<? extends PreparationToken> requestToken;

    private final TokenManager<PreparationToken.JWT> vaultAuthToken;

    private final TokenManager<VaultToken> vaultToken;

}
