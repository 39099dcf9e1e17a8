/*
 * Two-state value built only through two factories: a not-modified result carries no hash, while a
 * downloaded result carries the hash of the new response.
 */
package org.talend.components.dataqualityrule.service;

import java.io.Serializable;

/**
 * Immutable result of a rule refresh: rules have been (re)downloaded, or they were not modified.
 */
public final class RuleRefreshResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean notModified;

    private final String responseHashCode;

    private RuleRefreshResult(final boolean notModified, final String responseHashCode) {
        this.notModified = notModified;
        this.responseHashCode = responseHashCode;
    }

    public static RuleRefreshResult notModified() {
        return new RuleRefreshResult(true, null);
    }

    public static RuleRefreshResult downloaded(final String responseHashCode) {
        // Null becomes an empty string, so a downloaded result never has a null hash, and a null
        // hash marks only the not-modified case.
        return new RuleRefreshResult(false, responseHashCode == null ? "" : responseHashCode);
    }

    public boolean isNotModified() {
        return notModified;
    }

    public String getResponseHashCode() {
        return responseHashCode;
    }
}
