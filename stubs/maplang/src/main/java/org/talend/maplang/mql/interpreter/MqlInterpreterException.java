/* Stand-in for the mapping language engine (not available): written only from how the folders call it. */
package org.talend.maplang.mql.interpreter;

/** Any failure of the interpreter (syntax, evaluation, data). */
public class MqlInterpreterException extends RuntimeException {

    private final String details;

    public MqlInterpreterException(final String message) {
        this(message, (String) null);
    }

    public MqlInterpreterException(final String message, final String details) {
        super(message);
        this.details = details;
    }

    public MqlInterpreterException(final String message, final Throwable cause) {
        super(message, cause);
        this.details = null;
    }

    /** The message plus where it happened (the script line) when known. */
    public String getFullMessage() {
        return details == null ? getMessage() : getMessage() + "\n" + details;
    }
}
