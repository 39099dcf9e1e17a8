// Stand-in for the maker's runtime exception: an error code, a cause and a context; the message is the
// context's "message" value when there is one.
package org.talend.daikon.exception;

import org.talend.daikon.exception.error.CommonErrorCodes;
import org.talend.daikon.exception.error.ErrorCode;

public class TalendRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode code;

    private final ExceptionContext context;

    public TalendRuntimeException(final ErrorCode code, final Throwable cause, final ExceptionContext context) {
        super(context != null && context.get("message") != null ? String.valueOf(context.get("message")) : code.getCode(),
                cause);
        this.code = code;
        this.context = context;
    }

    public static TalendRuntimeException createUnexpectedException(final String message) {
        return new TalendRuntimeException(CommonErrorCodes.UNEXPECTED_EXCEPTION, null,
                ExceptionContext.build().put("message", message));
    }

    public ErrorCode getCode() {
        return code;
    }

    public ExceptionContext getContext() {
        return context;
    }
}
