package org.talend.components.dataprep.security;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

/**
 * Wraps token and its expiration time.
 */
@RequiredArgsConstructor
public abstract class Token implements Serializable {

    private static final long serialVersionUID = 2L;

    private final long expiration;

    public boolean isValid() {
        // The margin makes a token count as expired 10 seconds early, e.g. exp 1000 is invalid
        // from time 990 on.
        return expiration == -1 || expiration > currentTimeInSeconds();
    }

    /**
     * Return the current time in seconds, plus a 10 seconds margin.
     *
     * @return the current time in seconds with the margin added.
     */
    protected long currentTimeInSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 10;
    }

}
