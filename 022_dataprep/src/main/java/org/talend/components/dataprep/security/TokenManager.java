package org.talend.components.dataprep.security;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;

/**
 * Token wrapper with expiration.
 * Retrieve a new token when {@link #getValidToken()} is invoked with expiration date.
 */
@RequiredArgsConstructor
public class TokenManager<T extends Token> implements Serializable {

    private static final long serialVersionUID = 5448402882043789941L;

    private T currentToken;

    private final SerializableSupplier<T> newToken;

    public T getValidToken() {
        // A fresh token is fetched on first use and whenever the cached one has expired; this
        // method is not synchronized.
        if (currentToken == null || !currentToken.isValid()) {
            currentToken = newToken.get();
        }
        return currentToken;
    }

}
