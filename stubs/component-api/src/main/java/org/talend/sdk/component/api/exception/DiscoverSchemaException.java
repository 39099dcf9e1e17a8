// Stand-in for the component framework's DiscoverSchemaException: only the members the connectors call.
package org.talend.sdk.component.api.exception;

/** Thrown by a schema discovery action to say how the caller should go on without a schema. */
public class DiscoverSchemaException extends RuntimeException {

    /**
     * Only EXECUTE_MOCK_JOB; the framework has more.
     */
    public enum HandleErrorWith {
        EXECUTE_MOCK_JOB
    }

    private final HandleErrorWith possibleHandleErrorWith;

    public DiscoverSchemaException(final String message, final HandleErrorWith handleErrorWith) {
        super(message);
        this.possibleHandleErrorWith = handleErrorWith;
    }

    public HandleErrorWith getPossibleHandleErrorWith() {
        return possibleHandleErrorWith;
    }
}
