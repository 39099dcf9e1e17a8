package org.talend.components.awsv2.common.service;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.exception.ComponentException;

/**
 * Runs an AWS call under a component's "die on error" setting: with it, a failure stops the component with a
 * {@link ComponentException}; without it, the failure is logged, published as ERROR_MESSAGE and the call gives null.
 */
@Slf4j
public class ExceptionHandler {

    /**
     * Context key for the last failure in lenient mode. Each new failure overwrites it.
     */
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    /** A call that gives a value. */
    @FunctionalInterface
    public interface Call<T> {

        T call() throws Exception;
    }

    /** A call that gives nothing. */
    @FunctionalInterface
    public interface Task {

        void run() throws Exception;
    }

    private final boolean dieOnError;

    private final RuntimeContextHolder context;

    public ExceptionHandler(final boolean dieOnError, final RuntimeContextHolder context) {
        this.dieOnError = dieOnError;
        this.context = context;
    }

    /**
     * In lenient mode a failure gives null, which callers cannot tell from a call that returned
     * null.
     */
    public <T> T handle(final Call<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            onException(e);
            return null;
        }
    }

    public void handle(final Task task) {
        try {
            task.run();
        } catch (Exception e) {
            onException(e);
        }
    }

    public void onException(final Throwable throwable) {
        Throwable error = throwable;
        // Unwraps CompletionException and ExecutionException layers, stopping at one without a
        // cause. For example, a CompletionException around FileNotFoundException("no file") gives
        // "(java.io.FileNotFoundException) no file".
        while ((error instanceof CompletionException || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        String message = "(" + error.getClass().getName() + ") " + error.getMessage();
        if (dieOnError) {
            // A ComponentException is rethrown as is, so it is never wrapped twice.
            if (error instanceof ComponentException) {
                throw (ComponentException) error;
            }
            throw new ComponentException(error.getMessage(), error);
        }
        log.error(message, error);
        // Without a context the failure is only logged.
        if (context != null) {
            context.set(ERROR_MESSAGE, message);
        }
    }
}
