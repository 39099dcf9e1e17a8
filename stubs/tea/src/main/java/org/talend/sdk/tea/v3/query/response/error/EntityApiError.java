// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error;

/** Base of the API's errors; the code names the kind. */
public class EntityApiError extends RuntimeException {

    private final String code;

    protected EntityApiError(final String code, final String message, final Throwable parent) {
        super(message, parent);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
