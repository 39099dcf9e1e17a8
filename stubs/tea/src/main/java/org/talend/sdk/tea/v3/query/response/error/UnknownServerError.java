// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error;

/** Any other failure of the back end; the parent error is the cause. */
public class UnknownServerError extends EntityApiError {

    UnknownServerError(final String message, final Throwable parent) {
        super("UNKNOWN_SERVER_ERROR", message, parent);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String message;

        private Throwable parent;

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        public Builder setParentError(final Throwable parent) {
            this.parent = parent;
            return this;
        }

        public UnknownServerError build() {
            return new UnknownServerError(message, parent);
        }
    }
}
