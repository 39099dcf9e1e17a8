// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response;

import org.talend.sdk.tea.v3.query.response.error.EntityApiError;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** Either a body (success) or an error. */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TeaResponse<T> {

    private final T body;

    private final EntityApiError error;

    public boolean isSuccess() {
        return error == null;
    }

    public static <T> SuccessBuilder<T> successBuilder() {
        return new SuccessBuilder<>();
    }

    public static <T> ErrorBuilder<T> errorBuilder() {
        return new ErrorBuilder<>();
    }

    public static final class SuccessBuilder<T> {

        private T body;

        public SuccessBuilder<T> setBody(final T body) {
            this.body = body;
            return this;
        }

        public TeaResponse<T> build() {
            return new TeaResponse<>(body, null);
        }
    }

    public static final class ErrorBuilder<T> {

        private EntityApiError error;

        public ErrorBuilder<T> setError(final EntityApiError error) {
            this.error = error;
            return this;
        }

        public TeaResponse<T> build() {
            return new TeaResponse<>(null, error);
        }
    }
}
