// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error;

public class NotFoundError extends EntityApiError {

    NotFoundError() {
        super("NOT_FOUND", "Entity not found", null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public NotFoundError build() {
            return new NotFoundError();
        }
    }
}
